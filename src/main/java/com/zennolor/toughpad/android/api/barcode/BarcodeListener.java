package com.zennolor.toughpad.android.api.barcode;

/**
 * Receives the barcodes a {@link BarcodeReader} reads.
 */
public interface BarcodeListener
{
  /**
   * Called on a binder thread, not the main thread, for each barcode read.
   * 
   * @param reader the reader that read the barcode
   * @param result the barcode read
   */
  void onRead(BarcodeReader reader, BarcodeData result);
}
