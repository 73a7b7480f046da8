// ReaderApiExample: the reader API's usage example. Like an app, it connects ToughpadApi, reads a
// smart card (connect, ATR, one APDU) and a mag stripe swipe, then destroys ToughpadApi. It runs
// under Robolectric against the reader service stand-in stubs.ToughpadDevice:
//   mvn -q test -Dtest=ReaderApiExample
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.api.ToughpadApiListener;
import com.zennolor.toughpad.android.api.magstripe.MagStripeData;
import com.zennolor.toughpad.android.api.magstripe.MagStripeReader;
import com.zennolor.toughpad.android.api.smartcard.SmartCardReader;
import com.zennolor.toughpad.android.api.smartcard.SmartCardReaderManager;
import com.zennolor.toughpad.android.apitocontract.MagStripeReaderApiToContract;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;
import stubs.ToughpadDevice;

/**
 * The Robolectric runner supplies the application and the shadowed bindService that ToughpadApi's
 * binding depends on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderApiExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ToughpadDevice device = new ToughpadDevice();
        // The stand-in answers ToughpadApi's bind, as the tablet's reader service would
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.zennolor.toughpad.android.service", "ToughpadService"), device);
        // initialize returns before the service connects, and getToughpadApi throws
        // IllegalStateException until onServiceConnected has stored the API. This flag is set on
        // that callback.
        AtomicBoolean connected = new AtomicBoolean();
        ToughpadApi.initialize(context, new ToughpadApiListener() {
            @Override public void onApiConnected(int version) {
                System.out.println("Toughpad API connected, version " + version);
                connected.set(true);
            }
            @Override public void onApiDisconnected() { System.out.println("Toughpad API disconnected"); }
        });
        // Every reader call below waits for this, so none of them runs before the API is
        // connected.
        AppHost.await(connected::get);
        // The finally block unbinds even when a reader call throws, which clears ToughpadApi's
        // static connection before the next run.
        try {
            // Smart card: enable the first reader, connect to the card, send SELECT
            List<SmartCardReader> readers = SmartCardReaderManager.getSmartCardReaders();
            // Fails with IndexOutOfBoundsException when the service lists no smart card reader.
            SmartCardReader card = readers.get(0);
            System.out.println(readers.size() + " smart card reader(s), using: " + card.getReaderName());
            card.enable();
            // Puts a card into ToughpadDevice's reader so connect has one to find; connect
            // declares SmartCardNotPresentException for the case with no card.
            device.smartCardReader().insertCard(new byte[] { 0x3B, (byte) 0x8F, (byte) 0x80, 0x01 });
            System.out.println("ATR: " + hex(card.connect("T=1")));
            byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00 };
            System.out.println("SELECT " + hex(select) + " -> " + hex(card.transmit(select)));
            // false is the reset argument, so the card is not reset on disconnect.
            card.disconnect(false);

            // Mag stripe: listen, enable, swipe a card
            MagStripeReader magStripe = new MagStripeReaderApiToContract(device.magStripeReader());
            AtomicReference<MagStripeData> swiped = new AtomicReference<>();
            // MagStripeListener documents that the callback runs on a binder thread, so the data
            // reaches the test thread through an AtomicReference.
            magStripe.addMagStripeListener((reader, data) -> swiped.set(data));
            // WARM_UP_MILLIS is the longest enable waits for the reader to be ready.
            magStripe.enable(ToughpadDevice.WARM_UP_MILLIS);
            // Track 3 is given as null, so the loop also prints what the reader reports for a
            // track with no data.
            device.magStripeReader().swipe("%B4111111111111111^DOE/JOHN^2512?", ";4111111111111111=2512?", null).join();
            // Gives the listener callback time to run; if it has not, swiped is still null and the
            // loop fails on data.
            AppHost.settle(100);
            MagStripeData data = swiped.get();
            // Tracks are numbered from 1 to 3, so getTrackData takes the track number, not a
            // zero-based index.
            for (int track = 1; track <= 3; track++)
                System.out.println("Track " + track + ": " + data.getTrackData(track) + "  masked: " + data.getMaskedTrackData(track));
        } finally {
            ToughpadApi.destroy();
        }
    }

    /**
     * Joins the bytes as two-digit uppercase hex separated by single spaces: {0x00, (byte) 0xA4}
     * gives "00 A4", and an empty array gives "".
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Formatter prints a negative byte as its unsigned value under %X, so (byte) 0xA4 becomes
        // A4, not FFFFFFA4.
        for (byte b : bytes) out.append(out.length() == 0 ? "" : " ").append(String.format("%02X", b));
        return out.toString();
    }
}
