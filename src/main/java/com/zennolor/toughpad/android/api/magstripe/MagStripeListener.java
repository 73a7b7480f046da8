package com.zennolor.toughpad.android.api.magstripe;

/**
 * Receives the swipes a {@link MagStripeReader} reads.
 */
public interface MagStripeListener
{
  /**
   * Called on a binder thread, not the main thread, for each swipe.
   * 
   * @param reader the reader that read the swipe
   * @param data the data of the swipe
   */
  void onRead(MagStripeReader reader, MagStripeData data);
}
