package com.zennolor.toughpad.android.contract;

import com.zennolor.toughpad.android.api.barcode.BarcodeData;
import com.zennolor.toughpad.android.contract.IBarcodeReader;

interface IBarcodeListener
{
  void onRead(IBarcodeReader reader, in BarcodeData result);
}
