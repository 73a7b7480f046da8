package com.zennolor.toughpad.android.contract;

import com.zennolor.toughpad.android.contract.IBarcodeReaderManager;
import com.zennolor.toughpad.android.contract.ISmartCardReaderManager;

// The service that ToughpadApi binds to.
interface IToughpadApi
{
  int getVersion();
  IBarcodeReaderManager getBarcodeReaderManager();
  ISmartCardReaderManager getSmartCardReaderManager();
}
