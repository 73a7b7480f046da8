package com.zennolor.toughpad.android.api.barcode;

import java.util.concurrent.TimeoutException;

/**
 * A barcode reader, as listed by {@link BarcodeReaderManager#getBarcodeReaders()}.
 */
public interface BarcodeReader
{
  /**
   * Enables the reader, waiting at most timeoutMillis for it to be ready.
   */
  void enable(long timeoutMillis) throws BarcodeException, TimeoutException;

  void disable() throws BarcodeException;

  int getBarcodeType();

  boolean isEnabled();

  int getBatteryCharge() throws BarcodeException;

  boolean isBatteryCharging() throws BarcodeException;

  void setHardwareTriggerEnabled(boolean enable) throws BarcodeException;

  boolean isHardwareTriggerEnabled();

  void pressSoftwareTrigger(boolean press) throws BarcodeException;

  /**
   * Adds a listener; null is rejected with IllegalArgumentException.
   */
  void addBarcodeListener(BarcodeListener listener);

  void removeBarcodeListener(BarcodeListener listener);

  void clearBarcodeListener();

  String getDeviceName();

  String getDeviceFirmwareVersion() throws BarcodeException;

  String getDeviceSerialNumber() throws BarcodeException;

  boolean isExternal();

  boolean isHardwareTriggerAvailable();
}
