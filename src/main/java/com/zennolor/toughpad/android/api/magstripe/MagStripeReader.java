package com.zennolor.toughpad.android.api.magstripe;

import java.util.concurrent.TimeoutException;

/**
 * A mag stripe reader.
 */
public interface MagStripeReader
{
  /**
   * Enables the reader, waiting at most timeoutMillis for it to be ready.
   */
  void enable(long timeoutMillis) throws MagStripeException, TimeoutException;

  void disable() throws MagStripeException;

  boolean isEnabled();

  int getBatteryCharge() throws MagStripeException;

  boolean isBatteryCharging() throws MagStripeException;

  /**
   * Adds a listener; null is rejected with IllegalArgumentException.
   */
  void addMagStripeListener(MagStripeListener listener);

  void removeMagStripeRListener(MagStripeListener listener);

  void clearMagStripeListeners();

  String getDeviceName();

  String getDeviceFirmwareVersion() throws MagStripeException;

  String getDeviceSerialNumber() throws MagStripeException;

  boolean isExternal();
}
