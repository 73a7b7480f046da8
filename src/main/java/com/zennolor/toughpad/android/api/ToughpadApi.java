package com.zennolor.toughpad.android.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.zennolor.toughpad.android.contract.IToughpadApi;

/**
 * ToughpadApi binds to the tablet's reader service. Call {@link #initialize} first and wait for
 * {@link ToughpadApiListener#onApiConnected} before using any reader manager.
 */
public final class ToughpadApi
{
  // The tablet's reader service: its package and the action it answers to
  private static final String SERVICE_PACKAGE = "com.zennolor.toughpad.android.service";
  private static final String ACTION = SERVICE_PACKAGE + ".TOUGHPAD_API";

  private static Context context;
  private static ServiceConnection connection;
  private static volatile IToughpadApi api;

  /**
   * Binds to the reader service. The listener is told when the service connects and disconnects.
   * 
   * @param context any context; its application context is used for the binding
   * @param listener the listener for the connection state
   */
  public static void initialize(Context context, final ToughpadApiListener listener)
  {
    ToughpadApi.context = context.getApplicationContext();
    connection = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
        api = IToughpadApi.Stub.asInterface(binder);
        try
        {
          listener.onApiConnected(api.getVersion());
        }
        catch (RemoteException ex)
        {
          throw new RuntimeException(ex);
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        api = null;
        listener.onApiDisconnected();
      }
    };
    ToughpadApi.context.bindService(new Intent(ACTION).setPackage(SERVICE_PACKAGE), connection, Context.BIND_AUTO_CREATE);
  }

  /**
   * @return <tt>true</tt> from {@link #initialize} until {@link #destroy}
   */
  public static boolean isAlreadyInitialized()
  {
    return connection != null;
  }

  /**
   * Unbinds from the reader service and forgets the connection.
   */
  public static void destroy()
  {
    try
    {
      if (connection != null)
        context.unbindService(connection);
    }
    finally
    {
      connection = null;
      context = null;
      api = null;
    }
  }

  /**
   * @return the connected service's API
   * @throws IllegalStateException when the service is not connected
   */
  public static IToughpadApi getToughpadApi()
  {
    IToughpadApi current = api;
    if (current == null)
      throw new IllegalStateException("ToughpadApi is not connected.");
    return current;
  }
}
