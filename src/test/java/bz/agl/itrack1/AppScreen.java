/*
 * Base for screen tests. Each test gets its own ToughpadDevice and a logistics server that is
 * started before the test and stopped after it. Helpers start MainActivity through AppHost, feed
 * barcode scans, and read back the list, the database and the latest dialog. start must run before
 * any helper that reads activity. stop destroys the activity controller, when one exists, before
 * stopping the server.
 */
package bz.agl.itrack1;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import stubs.AppHost;
import stubs.LogisticsServer;
import stubs.ToughpadDevice;

/** Starts MainActivity as the program joins it, with the stand-ins, and reads its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppScreen {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh device and no reader
     * state carries over.
     */
    final ToughpadDevice device = new ToughpadDevice();
    LogisticsServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startLogistics() throws Exception {
        server = AppHost.startLogistics();
    }

    @After
    public void stop() throws Exception {
        // Null when a test never called start, or when it destroyed the activity itself and
        // cleared the field.
        if (controller != null) controller.destroy();
        server.stop();
    }

    /** Starts as a user who has set the account and initials (null: not set) and granted the location. */
    void start(String account, String initials) {
        // The permission and the user are set before AppHost.start, so the activity finds them
        // from its first launch.
        AppHost.grantLocation();
        AppHost.setUser(account, initials);
        controller = AppHost.start(device);
        activity = controller.get();
    }

    void scan(String barcode) throws InterruptedException {
        // Waits for the device to deliver the scan, then gives the app 300 ms of settling time to
        // handle it.
        device.barcodeReader().scan(barcode).join();
        AppHost.settle(300);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The barcodes the list shows, top first. */
    List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        List<String> rows = new ArrayList<>();
        // Walks only the RecyclerView's current child views, so rows that are not laid out are not
        // returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tvBarcodeValue)).getText().toString());
        }
        return rows;
    }

    List<BarcodeEntry> stored(long archive) throws Exception {
        // Runs the query on another thread because Room rejects queries on the main thread by
        // default. get blocks until the result is ready and rethrows any failure wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(() -> activity.db.barcodeEntryDao().getAllEntriesList(archive)).get();
    }

    List<Long> archives() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> activity.db.barcodeEntryDao().getArchiveTimestamp()).get();
    }

    static AlertDialog dialog() {
        // Null when no dialog has been shown yet; the cast fails if the latest dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogTitle() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static List<String> dialogItems() {
        ListView items = dialog().getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) texts.add(items.getAdapter().getItem(i).toString());
        return texts;
    }

    /** Taps the item of the showing dialog's list, as the user does. */
    static void choose(String item) {
        ListView items = dialog().getListView();
        int position = dialogItems().indexOf(item);
        // Goes through the list's item click listener, as a tap would. An item that is missing
        // gives position -1, and getView then fails.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        AppHost.settle(300);
    }

    /**
     * Depth-first search that checks the root first and then the children in order. It returns the
     * first view of the type, or null when there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
