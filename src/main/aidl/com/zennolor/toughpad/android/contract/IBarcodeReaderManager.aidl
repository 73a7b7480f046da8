package com.zennolor.toughpad.android.contract;

// Each binder is an IBarcodeReader.
interface IBarcodeReaderManager
{
  List<IBinder> getBarcodeReaders();
}
