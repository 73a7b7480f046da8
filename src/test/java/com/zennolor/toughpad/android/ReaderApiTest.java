/*
 * Checks the reader API's public surface against a ToughpadDevice that Robolectric binds as the
 * reader service. It covers ToughpadApi's lifecycle, the barcode, smart card and magnetic stripe
 * readers, and the parcel form of swipe data. connect registers the device under the service's
 * component name and initializes ToughpadApi with a listener that records the reported version, so
 * the binding callback can arrive. Reads and swipes are started on the device's readers and joined
 * before asserting. destroyApi runs after every test, so each test starts uninitialized whether or
 * not it connected.
 */
package com.zennolor.toughpad.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ToughpadDevice.WARM_UP_MILLIS;

import android.content.ComponentName;
import android.os.Parcel;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.api.ToughpadApiListener;
import com.zennolor.toughpad.android.api.barcode.*;
import com.zennolor.toughpad.android.api.magstripe.*;
import com.zennolor.toughpad.android.api.magstripe.magtek.MagTekMagStripeData;
import com.zennolor.toughpad.android.api.smartcard.*;
import com.zennolor.toughpad.android.apitocontract.BarcodeReaderApiToContract;
import com.zennolor.toughpad.android.apitocontract.MagStripeReaderApiToContract;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;
import stubs.ToughpadDevice;

@RunWith(RobolectricTestRunner.class)
public class ReaderApiTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own device.
     */
    private final ToughpadDevice device = new ToughpadDevice();
    /**
     * Stays -1 until onApiConnected reports a version.
     */
    private int connectedVersion = -1;

    @After
    public void destroyApi() {
        ToughpadApi.destroy(); // ToughpadApi's state is static
    }

    /** Lets the stand-in answer ToughpadApi's bind, initializes it and runs the main looper. */
    private void connect() {
        // Robolectric hands the device to any bindService call for this component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.zennolor.toughpad.android.service", "ToughpadService"), device);
        ToughpadApi.initialize(RuntimeEnvironment.getApplication(), new ToughpadApiListener() {
            @Override public void onApiConnected(int version) { connectedVersion = version; }
            @Override public void onApiDisconnected() { }
        });
        // Robolectric delivers the service connection through the main looper, so the version and
        // the initialized state only appear after it runs.
        AppHost.settle(100);
    }

    @Test
    public void apiIsUsableOnlyBetweenConnectAndDestroy() throws Exception {
        // Before connect, the API throws IllegalStateException, and the smart card manager throws
        // its own checked SmartCardException.
        assertThrows(IllegalStateException.class, ToughpadApi::getToughpadApi);
        assertThrows(SmartCardException.class, SmartCardReaderManager::getSmartCardReaders);
        connect();
        assertEquals(1, connectedVersion);
        assertTrue(ToughpadApi.isAlreadyInitialized());
        // The device offers exactly one smart card reader.
        assertEquals(1, SmartCardReaderManager.getSmartCardReaders().size());
        ToughpadApi.destroy();
        assertFalse(ToughpadApi.isAlreadyInitialized());
    }

    @Test
    public void barcodeReadReachesEveryListener() throws Exception {
        connect();
        BarcodeReader reader = BarcodeReaderManager.getBarcodeReaders().get(0);
        assertTrue(reader instanceof BarcodeReaderApiToContract);
        // Thread-safe list, because listeners may run on a reader thread while the test reads it.
        List<List<Object>> got = new CopyOnWriteArrayList<>();
        reader.addBarcodeListener((r, data) -> got.add(Arrays.asList("one", r, data.getTextData())));
        reader.addBarcodeListener((r, data) -> got.add(Arrays.asList("two", r, data.getTextData())));
        // WARM_UP_MILLIS is the smallest timeout that works: one millisecond less times out in the
        // next test.
        reader.enable(WARM_UP_MILLIS);
        device.barcodeReader().scan("X").join();
        // Compared as sets, because the test does not fix the order of listeners. The size check
        // catches a duplicate delivery that a set would merge.
        assertEquals(2, got.size());
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("one", reader, "X"), Arrays.asList("two", reader, "X"))),
                new HashSet<>(got));

        // listeners that remove themselves while the read is delivered each get it once
        reader.clearBarcodeListener();
        got.clear();
        for (String name : Arrays.asList("one", "two")) {
            // Each listener removes itself inside onRead. Y must therefore reach both, and
            // removing one listener mid-delivery must not skip the other or throw.
            reader.addBarcodeListener(new BarcodeListener() {
                @Override public void onRead(BarcodeReader r, BarcodeData data) {
                    r.removeBarcodeListener(this);
                    got.add(Arrays.asList(name, data.getTextData()));
                }
            });
        }
        device.barcodeReader().scan("Y").join();
        // After both listeners have removed themselves, Z reaches nobody.
        device.barcodeReader().scan("Z").join();
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("one", "Y"), Arrays.asList("two", "Y"))), new HashSet<>(got));
        assertEquals(2, got.size());
    }

    @Test
    public void barcodeEnableErrorsArriveAsCheckedExceptions() throws Exception {
        connect();
        BarcodeReader reader = BarcodeReaderManager.getBarcodeReaders().get(0);
        // A timeout shorter than the warm-up gives a TimeoutException. A second enable on an
        // enabled reader gives a BarcodeException with this message.
        assertThrows(TimeoutException.class, () -> reader.enable(WARM_UP_MILLIS - 1));
        reader.enable(WARM_UP_MILLIS);
        BarcodeException error = assertThrows(BarcodeException.class, () -> reader.enable(WARM_UP_MILLIS));
        assertEquals("Barcode reader is already enabled", error.getMessage());
    }

    @Test
    public void smartCardConnectAndTransmit() throws Exception {
        connect();
        SmartCardReader reader = SmartCardReaderManager.getSmartCardReaders().get(0);
        // Bytes the inserted card gives, which connect must return unchanged.
        byte[] atr = { 0x3B, 0x68, 0x00 };
        byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00 };
        // Failures come in this order: a disabled reader, then an enabled reader with no card,
        // then transmit before any connect.
        assertThrows(SmartCardException.class, () -> reader.connect("T=1")); // reader disabled
        reader.enable();
        assertThrows(SmartCardNotPresentException.class, () -> reader.connect("T=1"));
        IllegalStateException notConnected = assertThrows(IllegalStateException.class, () -> reader.transmit(select));
        // assertThrows also accepts subclasses, so the exact class is checked here.
        assertEquals(IllegalStateException.class, notConnected.getClass());
        assertEquals("No card connected", notConnected.getMessage());
        device.smartCardReader().insertCard(atr);
        assertArrayEquals(atr, reader.connect("T=1"));
        // Reply the device gives to the command once a card is connected.
        assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, reader.transmit(select));
    }

    @Test
    public void magStripeSwipeReachesListenerAndErrorsAreChecked() throws Exception {
        // The adapter is built directly on the device's reader, without ToughpadApi, so no connect
        // is needed.
        MagStripeReader reader = new MagStripeReaderApiToContract(device.magStripeReader());
        List<List<Object>> got = new CopyOnWriteArrayList<>();
        reader.addMagStripeListener((r, d) -> got.add(Arrays.asList(r, d.getTrackData(1), d.getTrackData(2),
                d.getTrackData(3), d.getMaskedTrackData(1), d.getMaskedTrackData(2), d.getMaskedTrackData(3))));
        // Disabling a reader that was never enabled is refused with a MagStripeException.
        assertThrows(MagStripeException.class, reader::disable);
        assertThrows(TimeoutException.class, () -> reader.enable(WARM_UP_MILLIS - 1));
        reader.enable(WARM_UP_MILLIS);
        device.magStripeReader().swipe("%B1234567^DOE?", ";1234=25?", null).join();
        // Masking keeps the tail of each track. In track 1 the ten characters up to and including
        // the caret become stars. In track 2 the five characters before the equals sign become
        // stars. A null track stays null in both forms.
        assertEquals(Collections.singletonList(Arrays.asList(reader, "%B1234567^DOE?", ";1234=25?", null,
                "**********DOE?", "*****=25?", null)), got);

        // listeners that remove themselves while the swipe is delivered each get it once
        reader.clearMagStripeListeners();
        got.clear();
        for (String name : Arrays.asList("one", "two")) {
            reader.addMagStripeListener(new MagStripeListener() {
                @Override public void onRead(MagStripeReader r, MagStripeData data) {
                    r.removeMagStripeRListener(this);
                    got.add(Arrays.asList(name, data.getTrackData(2)));
                }
            });
        }
        // The first swipe carries ";1=1?" to both listeners, and the second, ";2=2?", reaches
        // nobody.
        device.magStripeReader().swipe(null, ";1=1?", null).join();
        device.magStripeReader().swipe(null, ";2=2?", null).join();
        assertEquals(new HashSet<>(Arrays.asList(Arrays.asList("one", ";1=1?"), Arrays.asList("two", ";1=1?"))), new HashSet<>(got));
        assertEquals(2, got.size());
    }

    @Test
    public void magStripeDataKeepsClassAndFieldsThroughAParcel() {
        // One plain MagStripeData with a null track and one MagTekMagStripeData. Both must come
        // back through MagStripeData.CREATOR as their own class.
        for (MagStripeData data : new MagStripeData[] {
                new MagStripeData(new String[] { "t1", null, "t3" }, new String[] { "m1", null, "m3" },
                        new byte[] { 1, 2 }, true, false),
                new MagTekMagStripeData(new String[] { "a", "b", "c" }, new String[] { "*a", "*b", "*c" },
                        new byte[] { 3 }, false, true) }) {
            Parcel parcel = Parcel.obtain();
            data.writeToParcel(parcel, 0);
            // Reading starts at the current position, so the parcel is rewound to the start after
            // writing.
            parcel.setDataPosition(0);
            MagStripeData back = MagStripeData.CREATOR.createFromParcel(parcel);
            // Recycled only after createFromParcel has read everything.
            parcel.recycle();
            assertEquals(data.getClass(), back.getClass());
            for (int track = 1; track <= 3; track++) {
                assertEquals(data.getTrackData(track), back.getTrackData(track));
                assertEquals(data.getMaskedTrackData(track), back.getMaskedTrackData(track));
            }
            assertArrayEquals(data.getRawData(), back.getRawData());
            assertEquals(data.isTrackDataEncrypted(), back.isTrackDataEncrypted());
            assertEquals(data.isGoodSwipe(), back.isGoodSwipe());
        }
    }
}
