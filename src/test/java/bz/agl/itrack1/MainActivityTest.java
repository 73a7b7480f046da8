package bz.agl.itrack1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.toughpad.android.api.ToughpadApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppHost;
import stubs.ToughpadDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ToughpadDevice device = new ToughpadDevice();

    private static void setUser(String account, String initials) {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppHost.PREFS, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.ACCOUNT_CODE, account).putString(MainActivity.EMPLOYEE_CODE, initials).commit();
    }

    @Test
    public void startShowsTheScreenAndConnectsTheReader() throws Exception {
        setUser("FM", "JD");
        AppHost.grantLocation();
        ActivityController<MainActivity> controller = AppHost.start(device);
        MainActivity activity = controller.get();

        assertEquals("Hi JD, FM", ((TextView) activity.findViewById(R.id.txtUserInfo)).getText().toString());
        assertEquals("Location not found", ((TextView) activity.findViewById(R.id.txtLocation)).getText().toString());
        assertEquals("Receive Scan", ((Button) activity.findViewById(R.id.btnScanType)).getText().toString());
        assertTrue(activity.findViewById(R.id.cDamaged).isShown());
        assertTrue(activity.findViewById(R.id.my_recycler_view) instanceof RecyclerView);
        assertTrue(device.barcodeReader().isEnabled());

        activity.findViewById(R.id.fab).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("App Version: 1.0",
                ((TextView) menu.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        controller.destroy();
        assertFalse(ToughpadApi.isAlreadyInitialized());
    }
}
