/*
 * Drives MainActivity the way a user would, then checks the screen, the tones, the toasts and the
 * stored scans. Each test begins with start, given the account code and then the initials, where
 * null means not set. It then acts through clicks, dialog choices and scans. Results that the app
 * produces later are polled for with AppHost.await or given time with AppHost.settle. stored(0)
 * reads the scans not yet archived, while stored with an id from archives() reads that archive.
 */
package bz.agl.itrack1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zennolor.toughpad.android.api.ToughpadApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import stubs.AppHost;

public class MainActivityTest extends AppScreen {
    /**
     * Tone type the app is expected to play when it refuses a scan, compared with the type
     * ShadowToneGenerator recorded.
     */
    static final int ERROR_TONE = 21;

    @Test
    public void startShowsTheScreenAndConnectsTheReader() {
        start("FM", "JD");

        // The greeting puts the initials before the account: start("FM", "JD") shows "Hi JD, FM".
        assertEquals("Hi JD, FM", text(R.id.txtUserInfo));
        assertEquals("Location not found", text(R.id.txtLocation));
        assertEquals("Receive Scan", text(R.id.btnScanType));
        assertTrue(activity.findViewById(R.id.cDamaged).isShown());
        assertTrue(activity.findViewById(R.id.my_recycler_view).isShown());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        assertTrue(device.barcodeReader().isEnabled());

        // The floating button opens a menu titled with the app version that lists three actions.
        activity.findViewById(R.id.fab).performClick();
        assertEquals("App Version: 1.0", dialogTitle());
        assertEquals(List.of("Archive scans", "View archive", "Where am I"), dialogItems());

        // Destroying the activity has to release the reader API, so afterwards it reports itself
        // uninitialized.
        controller.destroy();
        controller = null;
        assertFalse(ToughpadApi.isAlreadyInitialized());
    }

    @Test
    public void scanWithoutAccountOrInitialsAsksForThemAndStoresNothing() throws Exception {
        start(null, null);
        // With no account set, a scan is not stored: it opens the account dialog and plays one
        // error tone.
        scan("F1000001");
        assertEquals("Change account", dialogTitle());
        AppHost.await(() -> ShadowToneGenerator.getPlayedTones().size() == 1);
        assertEquals(ERROR_TONE, ShadowToneGenerator.getPlayedTones().get(0).type());

        // Choosing an account fills the first gap. The next scan then stops at the missing
        // initials and plays a second error tone, and neither scan is kept.
        choose("FM");
        scan("F1000001");
        assertEquals("Enter your initials", dialogTitle());
        AppHost.await(() -> ShadowToneGenerator.getPlayedTones().size() == 2);
        assertTrue(stored(0).isEmpty());
    }

    @Test
    public void invalidBarcodeGivesErrorToneAndToastAndStoresNothing() throws Exception {
        start("FM", "JD");
        // "F123" is refused, while "F1000001" is accepted in the other tests. A refusal shows a
        // toast and plays one error tone.
        scan("F123");
        assertEquals("Invalid barcode", ShadowToast.getTextOfLatestToast());
        AppHost.await(() -> ShadowToneGenerator.getPlayedTones().size() == 1);
        assertEquals(ERROR_TONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertTrue(stored(0).isEmpty());
    }

    @Test
    public void validScanIsStoredWithItsDetailsAndListed() throws Exception {
        start("FM", "JD");
        // A GPS fix at 40, -80 shows as "40.000, -80.000", with three decimals each. Waiting for
        // that text ensures the next scan sees the fix.
        AppHost.moveTo(40.0, -80.0);
        AppHost.await(() -> text(R.id.txtLocation).equals("40.000, -80.000"));
        ((CheckBox) activity.findViewById(R.id.cDamaged)).setChecked(true);
        // Lower bound for the timestamp stored with the scan.
        long before = System.currentTimeMillis();
        scan("F1000001");

        AppHost.await(() -> rows().equals(List.of("F1000001")));
        BarcodeEntry entry = stored(0).get(0);
        assertTrue(entry.timestamp >= before);
        assertEquals(40.0, entry.latitude, 0);
        assertEquals(-80.0, entry.longitude, 0);
        // The default "Receive Scan" type stamps the scan with id 2.
        assertEquals(2, entry.scan_type_id);
        assertTrue(entry.damaged);
        assertEquals("FM", entry.account_code);
        assertEquals("JD", entry.employee_code);
    }

    @Test
    public void scanTypeChoiceShowsOnTheButtonAndStampsTheNextScan() throws Exception {
        start("FM", "JD");
        activity.findViewById(R.id.btnScanType).performClick();
        assertEquals(List.of("Delivery Scan", "Receive Scan", "Load Scan", "Overage Scan", "Recycle Scan", "Pickup Scan"),
                dialogItems());
        // "Load Scan" is third in the list and makes the next scan carry id 4.
        choose("Load Scan");
        assertEquals("Load Scan", text(R.id.btnScanType));

        scan("F1000001");
        AppHost.await(() -> rows().size() == 1);
        assertEquals(4, stored(0).get(0).scan_type_id);
    }

    /**
     * Sets the initials through the greeting's menu. It picks "Change initials", types into the
     * dialog's text field and presses OK. It then runs the looper for 100 ms so the toast or the
     * new greeting is in place before the caller checks.
     */
    void enterInitials(String initials) {
        activity.findViewById(R.id.txtUserInfo).performClick();
        choose("Change initials");
        find(dialog().getWindow().getDecorView(), EditText.class).setText(initials);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
    }

    @Test
    public void greetingChangesAccountAndInitials() {
        start("FM", "JD");
        activity.findViewById(R.id.txtUserInfo).performClick();
        choose("Change account");
        assertEquals(List.of("CM", "CW", "FM", "FW", "BN", "GM", "IT"), dialogItems());
        choose("BN");
        assertEquals("Hi JD, BN", text(R.id.txtUserInfo));

        // One letter is refused with a toast, and the greeting keeps the old initials. Five
        // letters are accepted.
        enterInitials("A");
        assertEquals("Enter at least 2 letters", ShadowToast.getTextOfLatestToast());
        assertEquals("Hi JD, BN", text(R.id.txtUserInfo));

        enterInitials("ABCDE");
        assertEquals("Hi ABCDE, BN", text(R.id.txtUserInfo));
    }

    /**
     * Archives through the floating button's menu. The list turning empty shows that the archive
     * has been made.
     */
    void archive() {
        activity.findViewById(R.id.fab).performClick();
        choose("Archive scans");
        AppHost.await(() -> rows().isEmpty());
    }

    @Test
    public void archiveMovesTheScansAndDeletesTheOldestPast1GiB() throws Exception {
        start("FM", "JD");
        scan("F1000001");
        AppHost.await(() -> rows().size() == 1);
        archive();
        assertTrue(ShadowToast.showedToast("Archived successfully"));
        // archives() gives the ids of the archives on disk, and stored with such an id reads that
        // archive's scans.
        List<Long> archives = archives();
        assertEquals(1, archives.size());
        assertEquals("F1000001", stored(archives.get(0)).get(0).barcode);

        AppHost.settle(1000);
        scan("F1000002");
        AppHost.await(() -> rows().size() == 1);
        // A file of 2^30 + 1 = 1,073,741,825 bytes in the app's files directory puts the total
        // just past 1 GiB. The next archive must therefore delete the oldest one, leaving only the
        // new archive with F1000002.
        try (RandomAccessFile big = new RandomAccessFile(new File(activity.getFilesDir(), "big"), "rw")) {
            big.setLength((1L << 30) + 1);
        }
        archive();
        AppHost.await(() -> ShadowToast.showedToast("Deleted archive"));
        archives = archives();
        assertEquals(1, archives.size());
        assertEquals("F1000002", stored(archives.get(0)).get(0).barcode);
    }

    @Test
    public void viewArchiveShowsItsScansUntilBackToScanModeOrANewScan() throws Exception {
        start("FM", "JD");
        scan("F1000001");
        AppHost.await(() -> rows().size() == 1);
        archive();

        // Round 0 leaves the archive view with the scan type button, and round 1 with a new scan.
        // Both times the archive is still offered once and its scan is listed, and the button
        // reads "Back to scan mode" until the view is left.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.fab).performClick();
            choose("View archive");
            assertEquals("Choose archive", dialogTitle());
            assertEquals(1, dialogItems().size());
            choose(dialogItems().get(0));
            AppHost.await(() -> rows().equals(List.of("F1000001")));
            assertEquals("Back to scan mode", text(R.id.btnScanType));
            if (i == 0) {
                activity.findViewById(R.id.btnScanType).performClick();
                AppHost.await(() -> rows().isEmpty());
            } else {
                // A scan made while viewing returns to scan mode, and the list then shows only
                // that new scan.
                scan("F1000002");
                AppHost.await(() -> rows().equals(List.of("F1000002")));
            }
            // Either way out restores the scan type label.
            assertEquals("Receive Scan", text(R.id.btnScanType));
        }
    }
}
