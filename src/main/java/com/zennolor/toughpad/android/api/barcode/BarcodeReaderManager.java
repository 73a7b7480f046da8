package com.zennolor.toughpad.android.api.barcode;

import android.os.IBinder;
import android.os.RemoteException;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.apitocontract.BarcodeReaderApiToContract;
import com.zennolor.toughpad.android.contract.IBarcodeReader;
import com.zennolor.toughpad.android.contract.IBarcodeReaderManager;
import com.zennolor.toughpad.android.contract.IToughpadApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * BarcodeReaderManager is a manager class for getting BarcodeReader objects.
 */
public class BarcodeReaderManager
{

  /**
   * Gets the list of available barcode readers. Each call builds new reader objects.
   * 
   * @return the unmodifiable list of available barcode readers
   * @throws IllegalStateException when ToughpadApi is not connected
   */
  public static List<BarcodeReader> getBarcodeReaders()
  {
    try
    {
      IToughpadApi api = ToughpadApi.getToughpadApi();
      IBarcodeReaderManager brManager = api.getBarcodeReaderManager();

      // Get the collection of barcode reader binders
      List<IBinder> contractReaders = brManager.getBarcodeReaders();

      List<BarcodeReader> readers = new ArrayList<BarcodeReader>(contractReaders.size());

      // Wrap each binder in the public BarcodeReader API
      for (IBinder reader : contractReaders)
        readers.add(new BarcodeReaderApiToContract(IBarcodeReader.Stub.asInterface(reader)));

      return Collections.unmodifiableList(readers);
    }
    catch (RemoteException ex)
    {
      throw new RuntimeException(ex);
    }
  }

}
