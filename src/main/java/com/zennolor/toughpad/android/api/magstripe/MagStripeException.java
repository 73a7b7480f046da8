package com.zennolor.toughpad.android.api.magstripe;

/**
 * A MagStripeException is thrown when a mag stripe reader operation fails.
 */
public class MagStripeException extends Exception
{
  public MagStripeException(String detailMessage)
  {
    super(detailMessage);
  }
}
