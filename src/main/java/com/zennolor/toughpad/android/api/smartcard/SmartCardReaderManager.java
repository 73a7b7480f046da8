package com.zennolor.toughpad.android.api.smartcard;

import android.os.IBinder;
import android.os.RemoteException;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.apitocontract.SmartCardReaderApiToContract;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.ISmartCardReader;
import com.zennolor.toughpad.android.contract.ISmartCardReaderManager;
import com.zennolor.toughpad.android.contract.IToughpadApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SmartCardReaderManager is a manager class for getting SmartCardReader objects.
 * <p>
 * Example:
 * 
 * <pre class="prettyprint">
 * try
 * {
 *   // Get the SmartCardReaders on this machine
 *   List<SmartCardReader> readers = SmartCardReaderManager.getSmartCardReaders();
 *   if (readers.size() > 0)
 *   {
 *     // Use the first reader in the list
 *     SmartCardReader reader = readers.get(0);
 *     
 *     // .. use it
 *   }
 *   else
 *   {
 *     // No smart card readers on this device
 *   }
 * }
 * catch (SmartCardException e)
 * {
 *   // Handle exception
 * }
 * catch (...)
 * {
 *   // Other exception
 * }
 * </pre>
 */
public class SmartCardReaderManager
{

  /**
   * Gets the list of available SmartCard readers.
   * 
   * @return the list of available SmartCard readers
   * @throws SmartCardException
   */
  public static List<SmartCardReader> getSmartCardReaders() throws SmartCardException
  {
    // Each call asks the service again and builds new wrapper objects, so readers from separate
    // calls are distinct instances. An empty binder list gives an empty list, and the list cannot
    // be modified. An IllegalStateException is passed to CheckedExceptionWrapper for mapping to
    // SmartCardException. The cast return lets that catch block compile.
    try
    {
      IToughpadApi api = ToughpadApi.getToughpadApi();
      ISmartCardReaderManager scrManager = api.getSmartCardReaderManager();
      
      // Get the collection of smart card reader binders
      List<IBinder> contractReaders = scrManager.getSmartCardReaders();
      
      // Create the list to hold/return the smart card readers
      List<SmartCardReader> readers = new ArrayList<SmartCardReader>(contractReaders.size());
      
      // Iterate over each smart card reader binder, and create a new SmartCardReader for it
      for (IBinder reader : contractReaders)
      {
        // Convert the binder to the ISmartCardReader interface
        ISmartCardReader interf = ISmartCardReader.Stub.asInterface(reader);

        // Add the reader (converted to the public SmartCardReader API)
        readers.add(new SmartCardReaderApiToContract(interf));
      }
      
      // Return the unmodifiable list
      return Collections.unmodifiableList(readers);
    }
    catch (IllegalStateException ex)
    {
      // Resolve to a SmartCardException
      return (List<SmartCardReader>) CheckedExceptionWrapper.resolveExceptionAlways(ex, SmartCardException.class);
    }
    catch (RemoteException ex)
    {
      // Binder failures are rethrown unchecked, with the RemoteException as cause, so the method
      // declares only SmartCardException.
      throw new RuntimeException(ex);
    }
  }
  
}
