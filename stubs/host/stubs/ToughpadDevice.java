// Stands in for the tablet's reader service that ToughpadApi binds to (action
// com.zennolor.toughpad.android.service.TOUGHPAD_API): a plain stand-in, not the device.
// It holds one barcode reader, one smart card reader and one mag stripe reader.
package stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.zennolor.toughpad.android.api.barcode.BarcodeData;
import com.zennolor.toughpad.android.api.barcode.BarcodeException;
import com.zennolor.toughpad.android.api.magstripe.MagStripeException;
import com.zennolor.toughpad.android.api.magstripe.magtek.MagTekMagStripeData;
import com.zennolor.toughpad.android.api.smartcard.SmartCardException;
import com.zennolor.toughpad.android.api.smartcard.SmartCardNotPresentException;
import com.zennolor.toughpad.android.contract.IBarcodeListener;
import com.zennolor.toughpad.android.contract.IBarcodeReader;
import com.zennolor.toughpad.android.contract.IBarcodeReaderManager;
import com.zennolor.toughpad.android.contract.IMagStripeListener;
import com.zennolor.toughpad.android.contract.IMagStripeReader;
import com.zennolor.toughpad.android.contract.ISmartCardReader;
import com.zennolor.toughpad.android.contract.ISmartCardReaderManager;
import com.zennolor.toughpad.android.contract.IToughpadApi;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class ToughpadDevice extends IToughpadApi.Stub
{
  /** A reader needs this long to warm up: enable with a shorter timeout times out. */
  public static final long WARM_UP_MILLIS = 100;

  private final Barcode barcodeReader = new Barcode();
  private final SmartCard smartCardReader = new SmartCard();
  private final MagStripe magStripeReader = new MagStripe();

  private final IBarcodeReaderManager.Stub barcodeReaderManager = new IBarcodeReaderManager.Stub()
  {
    @Override
    public List<IBinder> getBarcodeReaders()
    {
      return Collections.<IBinder>singletonList(barcodeReader);
    }
  };

  private final ISmartCardReaderManager.Stub smartCardReaderManager = new ISmartCardReaderManager.Stub()
  {
    @Override
    public List<IBinder> getSmartCardReaders()
    {
      return Collections.<IBinder>singletonList(smartCardReader);
    }
  };

  public Barcode barcodeReader()
  {
    return barcodeReader;
  }

  public SmartCard smartCardReader()
  {
    return smartCardReader;
  }

  public MagStripe magStripeReader()
  {
    return magStripeReader;
  }

  @Override
  public int getVersion()
  {
    return 1;
  }

  @Override
  public IBarcodeReaderManager getBarcodeReaderManager()
  {
    return barcodeReaderManager;
  }

  @Override
  public ISmartCardReaderManager getSmartCardReaderManager()
  {
    return smartCardReaderManager;
  }

  // A checked error as the device reports it, for CheckedExceptionWrapper to resolve
  private static IllegalStateException deviceError(Exception checked)
  {
    return new IllegalStateException(checked.toString());
  }

  /** The barcode reader: disabled at first. */
  public static class Barcode extends IBarcodeReader.Stub
  {
    private volatile boolean enabled;
    private volatile boolean hardwareTriggerEnabled;
    private volatile IBarcodeListener listener;

    /**
     * Reads a barcode on a new thread, as the device's binder thread does: the listener gets it if
     * the reader is enabled and a listener is set.
     * 
     * @return the started thread
     */
    public Thread scan(String text)
    {
      Thread thread = new Thread(() ->
      {
        IBarcodeListener current = listener;
        if (!enabled || current == null)
          return;
        try
        {
          current.onRead(this, new BarcodeData(text));
        }
        catch (RemoteException ex)
        {
          throw new RuntimeException(ex);
        }
      });
      thread.start();
      return thread;
    }

    @Override
    public void enable(long timeoutMillis)
    {
      if (timeoutMillis < WARM_UP_MILLIS)
        throw new IllegalStateException("Timed out enabling the barcode reader");
      if (enabled)
        throw deviceError(new BarcodeException("Barcode reader is already enabled"));
      enabled = true;
    }

    @Override
    public void disable()
    {
      if (!enabled)
        throw deviceError(new BarcodeException("Barcode reader is not enabled"));
      enabled = false;
    }

    @Override
    public int getBarcodeType()
    {
      return 0;
    }

    @Override
    public boolean isEnabled()
    {
      return enabled;
    }

    @Override
    public int getBatteryCharge()
    {
      return 100;
    }

    @Override
    public boolean isBatteryCharging()
    {
      return false;
    }

    @Override
    public void setHardwareTriggerEnabled(boolean enable)
    {
      hardwareTriggerEnabled = enable;
    }

    @Override
    public boolean isHardwareTriggerEnabled()
    {
      return hardwareTriggerEnabled;
    }

    @Override
    public void pressSoftwareTrigger(boolean press)
    {
      if (!enabled)
        throw deviceError(new BarcodeException("Barcode reader is not enabled"));
    }

    @Override
    public void setBarcodeListener(IBarcodeListener listener)
    {
      this.listener = listener;
    }

    @Override
    public String getDeviceName()
    {
      return "Barcode reader";
    }

    @Override
    public String getDeviceFirmwareVersion()
    {
      return "1.0";
    }

    @Override
    public String getDeviceSerialNumber()
    {
      return "SN-0001";
    }

    @Override
    public boolean isExternal()
    {
      return false;
    }

    @Override
    public boolean isHardwareTriggerAvailable()
    {
      return true;
    }
  }

  /** The smart card reader: disabled at first, with no card. */
  public static class SmartCard extends ISmartCardReader.Stub
  {
    private boolean enabled;
    private byte[] atr;
    private boolean connected;
    private String protocol;

    /** Puts a card with the given ATR in the reader. */
    public synchronized void insertCard(byte[] atr)
    {
      this.atr = atr.clone();
    }

    /** Takes the card out, dropping any connection. */
    public synchronized void removeCard()
    {
      atr = null;
      connected = false;
      protocol = null;
    }

    @Override
    public synchronized byte[] connect(String protocol)
    {
      if (!enabled)
        throw deviceError(new SmartCardException("Smart card reader is not enabled"));
      if (atr == null)
        throw deviceError(new SmartCardNotPresentException("No card in the reader"));
      connected = true;
      this.protocol = protocol;
      return atr.clone();
    }

    @Override
    public synchronized void disconnect(boolean reset)
    {
      if (!connected)
        throw deviceError(new SmartCardException("No card connected"));
      connected = false;
      protocol = null;
    }

    @Override
    public synchronized boolean isCardPresent()
    {
      if (!enabled)
        throw deviceError(new SmartCardException("Smart card reader is not enabled"));
      return atr != null;
    }

    @Override
    public synchronized String getProtocol()
    {
      return protocol;
    }

    @Override
    public synchronized byte[] transmit(byte[] command)
    {
      if (!connected)
        throw new IllegalStateException("No card connected");
      if (!enabled)
        throw deviceError(new SmartCardException("Smart card reader is not enabled"));
      // Too short for an APDU header: wrong length. Anything else succeeds.
      if (command.length < 4)
        return new byte[] { 0x67, 0x00 };
      return new byte[] { (byte) 0x90, 0x00 };
    }

    @Override
    public synchronized void beginExclusive()
    {
      if (!connected)
        throw new IllegalStateException("No card connected");
    }

    @Override
    public synchronized void endExclusive()
    {
      if (!connected)
        throw new IllegalStateException("No card connected");
    }

    @Override
    public synchronized void enable()
    {
      enabled = true;
    }

    @Override
    public synchronized void disable()
    {
      enabled = false;
    }

    @Override
    public String getReaderName()
    {
      return "Smart card reader";
    }

    @Override
    public synchronized boolean isEnabled()
    {
      return enabled;
    }
  }

  /** The mag stripe reader: disabled at first. */
  public static class MagStripe extends IMagStripeReader.Stub
  {
    private volatile boolean enabled;
    private volatile IMagStripeListener listener;

    /**
     * Reads a swipe on a new thread, as the device's binder thread does: the listener gets it if
     * the reader is enabled and a listener is set. A track may be null.
     * 
     * @return the started thread
     */
    public Thread swipe(String track1, String track2, String track3)
    {
      Thread thread = new Thread(() ->
      {
        IMagStripeListener current = listener;
        if (!enabled || current == null)
          return;
        String[] tracks = { track1, track2, track3 };
        String[] masked = { mask(track1), mask(track2), mask(track3) };
        // The raw bytes are the tracks joined with '\n', a null track as empty
        String raw = String.join("\n", orEmpty(track1), orEmpty(track2), orEmpty(track3));
        try
        {
          current.onRead(this, new MagTekMagStripeData(tracks, masked,
              raw.getBytes(StandardCharsets.UTF_8), false, true));
        }
        catch (RemoteException ex)
        {
          throw new RuntimeException(ex);
        }
      });
      thread.start();
      return thread;
    }

    // All but the last 4 characters become '*'
    private static String mask(String track)
    {
      if (track == null || track.length() <= 4)
        return track;
      return "*".repeat(track.length() - 4) + track.substring(track.length() - 4);
    }

    private static String orEmpty(String track)
    {
      return track == null ? "" : track;
    }

    @Override
    public void enable(long timeoutMillis)
    {
      if (timeoutMillis < WARM_UP_MILLIS)
        throw new IllegalStateException("Timed out enabling the mag stripe reader");
      if (enabled)
        throw deviceError(new MagStripeException("Mag stripe reader is already enabled"));
      enabled = true;
    }

    @Override
    public void disable()
    {
      if (!enabled)
        throw deviceError(new MagStripeException("Mag stripe reader is not enabled"));
      enabled = false;
    }

    @Override
    public boolean isEnabled()
    {
      return enabled;
    }

    @Override
    public int getBatteryCharge()
    {
      return 100;
    }

    @Override
    public boolean isBatteryCharging()
    {
      return false;
    }

    @Override
    public void setMagStripeListener(IMagStripeListener listener)
    {
      this.listener = listener;
    }

    @Override
    public String getDeviceName()
    {
      return "Mag stripe reader";
    }

    @Override
    public String getDeviceFirmwareVersion()
    {
      return "1.0";
    }

    @Override
    public String getDeviceSerialNumber()
    {
      return "SN-0002";
    }

    @Override
    public boolean isExternal()
    {
      return false;
    }
  }
}
