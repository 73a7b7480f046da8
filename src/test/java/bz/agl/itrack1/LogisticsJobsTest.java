package bz.agl.itrack1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import stubs.AppHost;

/** The jobs that go through the logistics web service (its replacement on loopback). */
public class LogisticsJobsTest extends AppScreen {

    /**
     * Position 0 is the top child of the list.
     */
    String row(int position, int view) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        return ((TextView) list.getChildAt(position).findViewById(view)).getText().toString();
    }

    boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void validScanIsSentAndComesBackSyncedWithShipmentInfo() throws Exception {
        start("FM", "JD");
        scan("F1000001");
        // A check mark in the timestamp view marks a row as synced.
        AppHost.await(() -> rows().size() == 1 && row(0, R.id.tvTimestamp).contains("\u2713"));
        // The extended info holds what the server returned for the scanned shipment.
        assertEquals("1\nR7 D101", row(0, R.id.tvExtendedInfo));
        AppHost.await(() -> !shows(R.id.btnSyncData));

        // two reads in quick succession: each scan is sent once
        device.barcodeReader().scan("F1000002").join();
        device.barcodeReader().scan("F1000003").join();
        AppHost.await(() -> rows().size() == 3 && row(0, R.id.tvTimestamp).contains("\u2713")
                && row(1, R.id.tvTimestamp).contains("\u2713"));
        // The extra wait lets any duplicate upload arrive before the count. The barcodes are
        // sorted because the two quick scans may reach the server in either order.
        AppHost.settle(500);
        assertEquals(List.of("F1000001", "F1000002", "F1000003"),
                server.scans().stream().map(q -> q.get("barcode")).sorted().collect(Collectors.toList()));
    }

    @Test
    public void syncButtonShowsForUnsyncedScansAndSendsThemOneAfterAnother() throws Exception {
        start("FM", "JD");
        String proxyPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", "1"); // the service can't be reached
        scan("F1000001");
        scan("F1000002");
        AppHost.await(() -> shows(R.id.btnSyncData) && rows().size() == 2);
        System.setProperty("https.proxyPort", proxyPort);
        // Even after the proxy is restored and the app is left to run, the server has no scans, so
        // failed uploads are not retried on their own.
        AppHost.settle(1000);
        assertTrue(server.scans().isEmpty()); // a failed upload waits for the button

        activity.findViewById(R.id.btnSyncData).performClick();
        AppHost.await(() -> !shows(R.id.btnSyncData));
        // Each entry that is not archived now has a sync time and extended info that names its
        // barcode.
        for (BarcodeEntry entry : stored(0)) {
            assertTrue(entry.syncTimestamp > 100);
            assertTrue(entry.extendedInfo.contains(entry.barcode));
        }
    }

    @Test
    public void stopRackAndShuttleScansLoadTheirExpectedShipments() throws Exception {
        start("FM", "JD");
        scan("$1001");
        // The button shows the scans left out of the stop's total: 3 of 3 here, then 2 of 3 once
        // F1000001 is scanned.
        AppHost.await(() -> text(R.id.validate_button).equals("Riverside Motors - 3 of 3 no na"));
        scan("F1000001");
        AppHost.await(() -> text(R.id.validate_button).equals("Riverside Motors - 2 of 3 no na"));
        // Rack and shuttle barcodes replace the stop, each with its own set of shipments.
        scan("$rack12");
        AppHost.await(() -> text(R.id.validate_button).equals("Rack 12 - 2 of 2 no na"));
        scan("$shutnorth");
        AppHost.await(() -> text(R.id.validate_button).equals("north - 2 of 2 no na"));
    }

    @Test
    public void validateButtonListsTheShipmentsNotYetScannedForTheScanType() throws Exception {
        // another driver has delivered F1000003 already
        URL delivered = new URL("https://logistics.example/logistics1.asmx/PostScanWithTime?barcode=F1000003&scanTypeId=1&scantime=12/17/2026%2008:00");
        // This scan goes straight to the server before the app starts. It counts only once
        // Delivery Scan is chosen: under na the dialog lists F1000001 and F1000003, and under
        // Delivery Scan only F1000001 is left.
        assertEquals(200, ((HttpURLConnection) delivered.openConnection()).getResponseCode());
        start("FM", "JD");
        scan("$1001");
        scan("F1000002");
        AppHost.await(() -> text(R.id.validate_button).startsWith("Riverside Motors - 2 of 3"));
        activity.findViewById(R.id.validate_button).performClick();
        AppHost.await(() -> dialog() != null && dialog().isShowing());
        assertEquals("Unscanned Shipments", dialogTitle());
        assertEquals(List.of("F1000001", "F1000003"), dialogItems());
        dialog().dismiss();

        activity.findViewById(R.id.btnScanType).performClick();
        choose("Delivery Scan");
        AppHost.await(() -> text(R.id.validate_button).equals("Riverside Motors - 1 of 3 no Delivery Scan"));
        activity.findViewById(R.id.validate_button).performClick();
        AppHost.await(() -> dialogItems().equals(List.of("F1000001")));
    }

    @Test
    public void locationNearADealershipShowsTheStopAndLoadsItsShipments() {
        start("FM", "JD");
        // A position close to the first dealership, which should fill both the location line and
        // the stop's shipments.
        AppHost.moveTo(42.3301, -83.0502);
        AppHost.await(() -> text(R.id.txtLocation).equals("1 D101 Riverside Motors 100 River St"));
        AppHost.await(() -> text(R.id.validate_button).equals("Riverside Motors - 3 of 3 no na"));

        // once the screen is destroyed, location updates no longer reach it
        controller.destroy();
        controller = null;
        // Moves the main looper a minute ahead, so the next update is not held back by the fastest
        // interval. Latitude then has to stay at the old value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // past the updates' fastest interval
        AppHost.moveTo(40.0, -80.0);
        AppHost.settle(300);
        assertEquals(42.3301, activity.latitude, 0);
    }

    @Test
    public void whereAmIAsksForTheStopsAtTheCurrentLocation() {
        start("FM", "JD");
        activity.latitude = 42.4001;
        activity.longitude = -83.1502;
        activity.findViewById(R.id.fab).performClick();
        choose("Where am I");
        AppHost.await(() -> text(R.id.txtLocation).equals("2 DEP1 North Depot 900 Depot Rd"));
        // A depot stop leaves the validate button hidden.
        assertFalse(shows(R.id.validate_button));

        activity.latitude = 40.0;
        activity.longitude = -80.0;
        activity.findViewById(R.id.fab).performClick();
        choose("Where am I");
        // With no stop near, the line shows the coordinates to three decimals.
        AppHost.await(() -> text(R.id.txtLocation).equals("40.000, -80.000"));
    }

    @Test
    public void deniedLocationSaysSoAndGrantingStartsTheUpdates() {
        // Location is not granted first, so the activity starts with the permission denied.
        controller = AppHost.start(device);
        activity = controller.get();
        assertEquals("Location permission denied", text(R.id.txtLocation));

        AppHost.grantLocation();
        // Calls the result callback directly, as the system would after the user grants the
        // permission.
        activity.onRequestPermissionsResult(1234, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.showedToast("Location permission granted"));
        AppHost.moveTo(40.0, -80.0);
        AppHost.await(() -> text(R.id.txtLocation).equals("40.000, -80.000"));
    }
}
