package com.zennolor.toughpad.android.contract;

import com.zennolor.toughpad.android.contract.IBarcodeListener;

// A checked error comes back as an IllegalStateException, see CheckedExceptionWrapper.
interface IBarcodeReader
{
  void enable(long timeoutMillis);
  void disable();
  int getBarcodeType();
  boolean isEnabled();
  int getBatteryCharge();
  boolean isBatteryCharging();
  void setHardwareTriggerEnabled(boolean enable);
  boolean isHardwareTriggerEnabled();
  void pressSoftwareTrigger(boolean press);
  void setBarcodeListener(IBarcodeListener listener);
  String getDeviceName();
  String getDeviceFirmwareVersion();
  String getDeviceSerialNumber();
  boolean isExternal();
  boolean isHardwareTriggerAvailable();
}
