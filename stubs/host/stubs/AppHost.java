// The host's part of a start of iTrack on this machine, where Robolectric stands in for the
// tablet's Android: it lets the reader service stand-in answer the reader API's bind, grants the
// location permission the user would grant, starts the logistics replacement on loopback (the JVM
// proxy settings point the app's https://logistics.example calls at it, and the JVM's HTTPS client
// trusts its certificate, as a device is given a company's certificate), puts the account and
// initials where the app's own dialogs put them, delivers each named scan through the stand-in
// scanner on the scanner's own thread and prints what the screen then shows.
// Run by the README's start command: mvn test -Dtest=AppHost -Daccount=FM -Dinitials=JD -Dscans=...
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import bz.agl.itrack1.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String PREFS = "MyPrefs";

    @Test
    public void run() throws Exception {
        LogisticsServer server = startLogistics();
        ToughpadDevice device = new ToughpadDevice();
        grantLocation();
        setUser(System.getProperty("account"), System.getProperty("initials"));
        MainActivity activity = start(device).get();
        String location = System.getProperty("location", "");
        if (!location.isEmpty()) {
            String[] latLng = location.split(",");
            moveTo(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
            settle(1500);
        }
        for (String scan : System.getProperty("scans", "").split(",")) {
            if (scan.isEmpty()) continue;
            device.barcodeReader().scan(scan.trim()).join();
            settle(1500);
        }
        System.out.println("\n==== iTrack screen ====\n" + screen(activity) + "=======================");
        server.stop();
    }

    /** Starts the logistics replacement on a free loopback port, points the JVM's proxy at it and trusts it. */
    public static LogisticsServer startLogistics() throws Exception {
        LogisticsServer server = new LogisticsServer(Path.of("stubs/host/stubs/logistics.json"));
        int port = server.start(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(LogisticsServer.trustContext().getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        return server;
    }

    /** Puts the account and initials (null: not set) where the app's own dialogs put them. */
    public static void setUser(String account, String initials) {
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (account != null) prefs.putString(MainActivity.ACCOUNT_CODE, account);
        if (initials != null) prefs.putString(MainActivity.EMPLOYEE_CODE, initials);
        prefs.commit();
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Lets the device answer the reader API's bind, then starts MainActivity as the launcher does. */
    public static ActivityController<MainActivity> start(ToughpadDevice device) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.zennolor.toughpad.android.service", "ToughpadService"), device);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(500);
        return controller;
    }

    /** A location fix, as the tablet's GPS gives it to LocationManager. */
    public static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper while the app's threads work, for about the given time. */
    public static void settle(long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (System.nanoTime() < end) {
            step();
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for the app");
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts the screen shows: the activity's views, then a dialog and the latest toast. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.findViewById(android.R.id.content), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog --\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof CheckBox) {
            out.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) view).getText()).append('\n');
        } else if (view instanceof Button) {
            out.append('[').append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
