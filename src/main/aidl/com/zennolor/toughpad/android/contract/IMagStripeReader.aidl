package com.zennolor.toughpad.android.contract;

import com.zennolor.toughpad.android.contract.IMagStripeListener;

// A checked error comes back as an IllegalStateException, see CheckedExceptionWrapper.
interface IMagStripeReader
{
  void enable(long timeoutMillis);
  void disable();
  boolean isEnabled();
  int getBatteryCharge();
  boolean isBatteryCharging();
  void setMagStripeListener(IMagStripeListener listener);
  String getDeviceName();
  String getDeviceFirmwareVersion();
  String getDeviceSerialNumber();
  boolean isExternal();
}
