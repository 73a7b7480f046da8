/*
 * Adapts a remote IBarcodeReader to the public BarcodeReader interface, and as an IBarcodeListener
 * stub it also receives reads back from that same reader. Each API call goes straight to the
 * contract, and nothing is cached, so every getter costs one remote call. A RemoteException is
 * rethrown as a RuntimeException because the public signatures cannot declare it. An
 * IllegalStateException is handed to CheckedExceptionWrapper together with the checked exception
 * class that the method declares. Reads arrive through onRead and go to every listener registered
 * with addBarcodeListener, and the wrapper registers itself with the contract while it is being
 * built.
 */
package com.zennolor.toughpad.android.apitocontract;

import android.os.RemoteException;

import com.zennolor.toughpad.android.api.barcode.BarcodeData;
import com.zennolor.toughpad.android.api.barcode.BarcodeException;
import com.zennolor.toughpad.android.api.barcode.BarcodeListener;
import com.zennolor.toughpad.android.api.barcode.BarcodeReader;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.IBarcodeListener;
import com.zennolor.toughpad.android.contract.IBarcodeReader;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeoutException;

public final class BarcodeReaderApiToContract extends IBarcodeListener.Stub implements BarcodeReader
{
  private final IBarcodeReader contract;
  /**
   * Adding a listener that is already present leaves the set unchanged, so each listener is called
   * once per read; removing one that is absent does nothing.
   */
  private final CopyOnWriteArraySet<BarcodeListener> listeners = new CopyOnWriteArraySet<BarcodeListener>();

  public BarcodeReaderApiToContract(IBarcodeReader contract)
  {
    this.contract = contract;

    try
    {
      // Registers this stub as the reader's callback. Field initializers run before the
      // constructor body, so a read arriving right after this call finds an empty set rather than
      // a null field.
      contract.setBarcodeListener(this);
    }
    catch (RemoteException ex)
    {
      // The constructor declares no checked exception, so a failed registration surfaces as an
      // unchecked RuntimeException and no wrapper is returned.
      throw new RuntimeException(ex);
    }
  }

  // ///////////////////////////////////////////////////////////////
  // CONTRACT METHODS
  // ///////////////////////////////////////////////////////////////
  @Override
  public void onRead(IBarcodeReader reader, BarcodeData result) throws RemoteException
  {
    // Listeners receive this wrapper, not the reader argument, so they see the public
    // BarcodeReader. The loop runs over a snapshot of the set, so listeners may be added or removed
    // from any thread, or from inside onRead, while a read is delivered.
    for (BarcodeListener listener : listeners)
      listener.onRead(this, result);
  }

  // ///////////////////////////////////////////////////////////////
  // API METHODS
  // ///////////////////////////////////////////////////////////////
  @Override
  public void enable(long timeoutMillis) throws BarcodeException, TimeoutException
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
      // Resolution runs in two steps that match the two checked types enable declares. The
      // exception is first tried against BarcodeException, and it is passed to
      // resolveExceptionAlways for TimeoutException only when resolveException returns false.
      if (!CheckedExceptionWrapper.resolveException(ex, BarcodeException.class))
      {
        // Not a BarcodeException, so resolve it to a TimeoutException
        CheckedExceptionWrapper.resolveExceptionAlways(ex, TimeoutException.class);
      }
    }
  }

  @Override
  public void disable() throws BarcodeException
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
      // disable returns nothing, so the value returned by resolveExceptionAlways is ignored here;
      // the getters below cast it and return it instead.
      CheckedExceptionWrapper.resolveExceptionAlways(ex, BarcodeException.class);
    }
  }

  @Override
  public int getBarcodeType()
  {
    try
    {
      // Only RemoteException is caught, so an IllegalStateException from the contract reaches the
      // caller unchanged; this method declares no checked exception to map it to.
      return contract.getBarcodeType();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }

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

  @Override
  public int getBatteryCharge() throws BarcodeException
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
      // resolveExceptionAlways hands back an Object, so it is cast to Integer and auto-unboxed to
      // the int this method returns.
      return (Integer) CheckedExceptionWrapper.resolveExceptionAlways(ex, BarcodeException.class);
    }
  }

  @Override
  public boolean isBatteryCharging() throws BarcodeException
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
      // Same pattern as getBatteryCharge: the result is cast to Boolean and unboxed to the
      // primitive return type.
      return (Boolean) CheckedExceptionWrapper.resolveExceptionAlways(ex, BarcodeException.class);
    }
  }

  @Override
  public void setHardwareTriggerEnabled(boolean enable) throws BarcodeException
  {
    try
    {
      contract.setHardwareTriggerEnabled(enable);
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      CheckedExceptionWrapper.resolveExceptionAlways(ex, BarcodeException.class);
    }
  }

  @Override
  public boolean isHardwareTriggerEnabled()
  {
    try
    {
      return contract.isHardwareTriggerEnabled();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void pressSoftwareTrigger(boolean press) throws BarcodeException
  {
    try
    {
      contract.pressSoftwareTrigger(press);
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
    catch (IllegalStateException ex)
    {
      CheckedExceptionWrapper.resolveExceptionAlways(ex, BarcodeException.class);
    }
  }

  @Override
  public void addBarcodeListener(BarcodeListener listener)
  {
    // Null is rejected up front because the set would accept it and onRead would then call a null
    // listener.
    if (listener == null)
      throw new IllegalArgumentException("listener cannot be null.");

    listeners.add(listener);
  }

  @Override
  public void removeBarcodeListener(BarcodeListener listener)
  {
    // Null is rejected here as well, matching addBarcodeListener, rather than being passed to the
    // set's remove.
    if (listener == null)
      throw new IllegalArgumentException("listener cannot be null.");
    listeners.remove(listener);
  }

  @Override
  public void clearBarcodeListener()
  {
    // Only the local set is emptied. The stub stays registered with the contract, so later reads
    // still reach onRead and are delivered to no listener.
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
  public String getDeviceFirmwareVersion() throws BarcodeException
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
      // The String getters return the cast result of resolveExceptionAlways directly, following
      // the same path as the numeric getters.
      return (String) CheckedExceptionWrapper.resolveExceptionAlways(ex, BarcodeException.class);
    }
  }

  @Override
  public String getDeviceSerialNumber() throws BarcodeException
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
      return (String) CheckedExceptionWrapper.resolveExceptionAlways(ex, BarcodeException.class);
    }
  }

  @Override
  public boolean isExternal()
  {
    try
    {
      return contract.isExternal();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public boolean isHardwareTriggerAvailable()
  {
    try
    {
      // Like the other plain queries, this one maps only RemoteException and lets any other
      // exception from the contract propagate.
      return contract.isHardwareTriggerAvailable();
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }

}
