package com.zennolor.toughpad.android.api;

/**
 * Receives the connection state of the Toughpad API service, as started by
 * {@link ToughpadApi#initialize}.
 */
public interface ToughpadApiListener
{
  /**
   * Called when the service is connected and the readers can be used.
   * 
   * @param version the version of the service's API
   */
  void onApiConnected(int version);

  /**
   * Called when the connection to the service is lost.
   */
  void onApiDisconnected();
}
