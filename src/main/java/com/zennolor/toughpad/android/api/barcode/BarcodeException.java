package com.zennolor.toughpad.android.api.barcode;

/**
 * A BarcodeException is thrown when a barcode reader operation fails.
 */
public class BarcodeException extends Exception
{
  public BarcodeException(String detailMessage)
  {
    super(detailMessage);
  }
}
