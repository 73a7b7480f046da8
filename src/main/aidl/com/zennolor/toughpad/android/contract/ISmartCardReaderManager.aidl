package com.zennolor.toughpad.android.contract;

// Each binder is an ISmartCardReader.
interface ISmartCardReaderManager
{
  List<IBinder> getSmartCardReaders();
}
