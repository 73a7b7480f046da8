/*
 * Records barcode scans from a hardware reader into a Room database, tagging each one with the
 * last location fix and the account, employee and scan type kept in the "MyPrefs" preferences,
 * then uploads unsent entries one at a time to a web service. Each location fix triggers a lookup
 * of the nearest stop. A dealership stop, or a barcode starting with "$", loads that stop's
 * expected shipments, and validateShipments trims them against server timestamps and local scans
 * so the validate button counts what is still missing. The methods share latitude/longitude,
 * location_info, the two shipment arrays and selectedArchiveTimestamp, which chooses between the
 * live scans (0) and an archive snapshot. Database and network work runs on worker threads, and
 * the results return through runOnUiThread to updateUI, which redraws from these fields and the
 * preferences.
 */
package bz.agl.itrack1;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.api.ToughpadApiListener;
import com.zennolor.toughpad.android.api.barcode.BarcodeData;
import com.zennolor.toughpad.android.api.barcode.BarcodeListener;
import com.zennolor.toughpad.android.api.barcode.BarcodeReader;
import com.zennolor.toughpad.android.api.barcode.BarcodeReaderManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * onApiConnected registers this activity as the listener on each barcode reader, so onRead is
 * called once per decoded barcode.
 */
public class MainActivity extends AppCompatActivity implements ToughpadApiListener, BarcodeListener {
    private BarcodeEntryAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Keys into the "MyPrefs" file: SCAN_TYPE holds the label shown on the scan type button, and
     * SCAN_TYPE_ID holds the numeric id stored with each scan and read by validateShipments.
     */
    public static final String SCAN_TYPE = "scan_type";
    public static final String SCAN_TYPE_ID = "scan_type_id";
    public static final String ACCOUNT_CODE = "account_code";
    public static final String EMPLOYEE_CODE = "employee_code";
    FusedLocationProviderClient fusedLocationClient;
    public AppDatabase db;
    /**
     * Set from the latest fix in locationCallback and 0.0 until one arrives; updateLocationInfo
     * treats a latitude of exactly 0 as no fix, and onRead stores these zeros on scans made before
     * the first fix.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    private static final int REQUEST_LOCATION_PERMISSION_CODE = 1234;
    Boolean isAtStop = false;
    /**
     * 0 while scanning live; otherwise one of the timestamps from getArchiveTimestamp. It is
     * passed to getAllEntries and getAllEntriesList, and a positive value turns the scan type
     * button into a way back to live mode.
     */
    Long selectedArchiveTimestamp = 0L;
    /**
     * First row of the last nearest-stop reply, kept only when its distance is below 1.0;
     * stopsForLocation clears it to null at the start of every lookup.
     */
    JsonObject location_info;
    /**
     * Shipments array from the last SUCCESS reply of scansForStop; a failed or non-success reply
     * leaves the previous array in place.
     */
    JsonArray shipments_expected;
    /**
     * Trimmed copy of shipments_expected made by validateShipments: shipments already stamped for
     * the current scan type, or already scanned here, are removed.
     */
    JsonArray shipments_expected_filtered;
    String shipments_expected_type = "";

    /**
     * The query currently feeding the adapter; updateLiveDataEntries detaches its observers before
     * replacing it, so only one query fills the list at a time.
     */
    private LiveData<List<BarcodeEntry>> liveDataEntries;
    // ids of the entries being sent, so that two sync chains never send the same entry
    private final Set<Integer> entriesSending = Collections.synchronizedSet(new HashSet<>());
    /**
     * Sums file lengths recursively: a file returns its own length and a directory returns the sum
     * of its children, so a folder with files of 10 and 20 bytes and a subfolder holding 5 bytes
     * gives 35.
     */
    public static long getFolderSize(File folder) {
        long length = 0;
        if (folder.isDirectory()) {
            for (File file : folder.listFiles()) {
                length += getFolderSize(file);
            }
        } else {
            length = folder.length();
        }
        return length;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // fusedLocationClient stays null when neither location permission was granted at start,
        // because then no update request was made.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        if (ToughpadApi.isAlreadyInitialized()) {
            ToughpadApi.destroy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        initToughpadApi();
        // Built before updateLiveDataEntries and before any reader callback can arrive, because
        // both go through db; the adapter is also set before the observer can push entries into
        // it.
        db = Room.databaseBuilder(getApplicationContext(),
                AppDatabase.class, "barcode_database").build();
        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        adapter = new BarcodeEntryAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);
        // selectedArchiveTimestamp is still 0 here, so the list starts on the live scans.
        updateLiveDataEntries(selectedArchiveTimestamp);
        startLocationServices();
        updateUI();
        FloatingActionButton fab = findViewById(R.id.fab);
        // The menu acts by position: 0 trims storage and then archives the current scans, 1 picks
        // an archive to view, and any other choice asks the server for the stop nearest the last
        // fix.
        fab.setOnClickListener(v -> {
            CharSequence[] items = {getString(R.string.archive_scans), getString(R.string.view_archive), getString(R.string.where_am_i)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String versionName = getAppVersionName();
            builder.setTitle("App Version: " + versionName);

            builder.setItems(items, (dialog, which) -> {
                if (which == 0) {
                    // deleteOldRecords does nothing unless the app's data folder is over its byte
                    // cap; the archive is taken either way.
                    deleteOldRecords();
                    archiveData();
                } else if (which == 1) {
                    changeSelectedArchive();
                } else {
                    SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    String accountCode = prefs.getString(ACCOUNT_CODE, "NA");
                    stopsForLocation(accountCode, latitude, longitude);
                }
            }).setNegativeButton(getString(R.string.cancel), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        });

    }
    /**
     * Shown as the menu title; "N/A" is returned if the package lookup throws.
     */
    private String getAppVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "N/A";
        }
    }
    /**
     * Passes the current time to archiveEntries on a worker thread. The list refreshes through its
     * LiveData observer, and updateUI is called for the labels and buttons.
     */
    public void archiveData() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            long currentTimestamp = System.currentTimeMillis();
            db.barcodeEntryDao().archiveEntries(currentTimestamp);
            runOnUiThread(() -> {
                showToast("Archived successfully");
                updateUI();
            });
        });
    }

    private void initToughpadApi() {

        // The guard stops a second initialize while the API is still up; onDestroy destroys it,
        // and onApiConnected follows once it connects.
        if (!ToughpadApi.isAlreadyInitialized()) {
            ToughpadApi.initialize(this, this);
        }
    }
    /**
     * Must run on the main thread, because LiveData.observe and removeObservers require it; onRead
     * posts its call with runOnUiThread for this reason. The new timestamp also becomes
     * selectedArchiveTimestamp, which updateUI, validateShipments and sendScanToServer read.
     */
    private void updateLiveDataEntries(long newTimestamp) {
        Log.d("debug","updateLiveDataEntries");
        selectedArchiveTimestamp = newTimestamp;
        if (liveDataEntries != null) {
            liveDataEntries.removeObservers(this);
        }



        liveDataEntries = db.barcodeEntryDao().getAllEntries(newTimestamp);
        liveDataEntries.observe(this, entries -> adapter.setBarcodeEntries(entries));
    }
    void startLocationServices(){
        Log.d("debug","Start location services");
        // Continues when either fine or coarse permission is granted. With neither, it asks for
        // fine permission and returns, and onRequestPermissionsResult calls this method again once
        // the user grants it.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION_CODE);
            showToast(getString(R.string.location_permission_denied));
            Log.d("debug","No permission  for location. Not starting service");
            return;
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Asks for updates about every 60 s, no faster than every 45 s, and only after a 50 m
        // move; they are delivered on the main looper, where locationCallback calls showToast
        // directly.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(45000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(50);

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        Log.d("debug","Done starting location");
    }

    @Override
    public void onApiConnected(int version) {
        showToast("API Connected");
        // Each reader found is enabled with a 3000 argument; the listener is added whether or not
        // enable throws, and the exception is only logged.
        for (BarcodeReader reader : BarcodeReaderManager.getBarcodeReaders()) {
            Log.d("debug", "found reader");
            Log.d("debug", String.format("is reader enabled: %s", reader.isEnabled()));
            try {
                reader.enable(3000);
                Log.d("debug", String.format("is reader enabled: %s", reader.isEnabled()));
            } catch (Exception e) {
                Log.d("debug", String.valueOf(e.getMessage()));
            }
            reader.addBarcodeListener(this);
            showToast("Found reader");


        }
    }

    @Override
    public void onApiDisconnected() {
        Log.d("debug", "Disconnected from reader");
    }

    @Override
    public void onRead(BarcodeReader reader, BarcodeData result) {
        // Handles one decoded barcode. Barcodes beginning with "$" are commands that load expected
        // shipments and are never stored; any other barcode becomes a BarcodeEntry.
        int errorSoundDelay = 300; // delay before the error tone, in ms
        // Any scan, command or not, returns the view to live scans. The field is reset here, and
        // the observer swap is posted to the UI thread because observe must run there.
        if(selectedArchiveTimestamp != 0) {
            selectedArchiveTimestamp = 0L;
            runOnUiThread(() -> updateLiveDataEntries(selectedArchiveTimestamp));
        }
        String strBarcodeData = result.getTextData();
        // Everything after the five-character prefix becomes the shuttle name with id 0, so
        // "$shutA" calls scansForStop(0, "A").
        if (strBarcodeData.startsWith("$shut")) {
            scansForStop(0,strBarcodeData.substring(5));
            runOnUiThread(() -> {
                showToast(getString(R.string.searching));
                updateUI();
            });
            return;
        }
        else if (strBarcodeData.startsWith("$rack")) {
            // The text after "$rack" must be digits for parseInt; "$rack42" calls scansForStop(42,
            // "rack").
            int dispatch_id = Integer.parseInt(strBarcodeData.substring(5));
            scansForStop(dispatch_id,"rack");
            runOnUiThread(() -> {
                showToast(getString(R.string.searching));
                updateUI();
            });
            return;
        }
        else if (strBarcodeData.startsWith("$")) {
            // Tested after the two prefixed commands, which also start with "$"; checked first, it
            // would send "$rack42" to parseInt as "rack42". "$1234" calls scansForStop(1234, "").
            int dispatch_id = Integer.parseInt(strBarcodeData.substring(1));
            scansForStop(dispatch_id,"");
            runOnUiThread(() -> {
                showToast(getString(R.string.searching));
                updateUI();
            });
            return;
        }

        BarcodeEntry entry = new BarcodeEntry();
        entry.barcode = strBarcodeData;
        entry.latitude = latitude;
        entry.longitude = longitude;
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // A scan type id of 2 is used when none has been chosen; account and employee fall back to
        // "NA", which the checks below reject.
        entry.scan_type_id = prefs.getInt(SCAN_TYPE_ID, 2);
        entry.account_code = prefs.getString(ACCOUNT_CODE, "NA");
        entry.employee_code = prefs.getString(EMPLOYEE_CODE, "NA");

        // A scan with no account or employee is not saved: the error tone plays and the matching
        // picker opens, so the barcode must be scanned again after choosing.
        if (entry.account_code.equals("NA")){
            playErrorSound(errorSoundDelay);
            runOnUiThread(()-> {
                changeAccount(null);
            });
            return;
        }
        else if (entry.employee_code.equals("NA")){
            playErrorSound(errorSoundDelay);
            runOnUiThread(()-> {
                changeEmployeeName(null);
            });
            return;
        }
        entry.timestamp = System.currentTimeMillis();
        // The damaged flag is the checkbox state at the moment of the scan.
        CheckBox cDamaged = findViewById(R.id.cDamaged);
        entry.damaged = cDamaged.isChecked();

        // Only entries passing is_valid_freight_type are inserted. The UI thread then starts an
        // upload chain, redraws and trims the expected shipments again, so the new scan can drop
        // off the unscanned list.
        if (entry.is_valid_freight_type()){
            db.barcodeEntryDao().insert(entry);
            runOnUiThread(()->{
                syncDataWithServer(null);
                updateUI();
                validateShipments();
            });
        }
        else{
            playErrorSound(errorSoundDelay);
            runOnUiThread(() -> showToast(getString(R.string.invalid_barcode)));
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION_CODE) {
            // Only the first result is checked; it is the fine location permission, the one
            // permission startLocationServices asks for.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showToast(getString(R.string.location_permission_granted));
                startLocationServices();
            } else {
                showToast(getString(R.string.location_permission_denied));
            }
        }
    }
    /**
     * Keeps the last location of each batch, since earlier ones are overwritten. When the batch is
     * not empty, it asks for the stop nearest that fix under the stored account, so each fix can
     * set location_info and load shipments.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                showToast("Found location");
            }
            runOnUiThread(() -> {
                updateUI();
            });
            if(locationResult.getLocations().size()>0){
                SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                String accountCode = prefs.getString(ACCOUNT_CODE, "NA");
                stopsForLocation(accountCode,latitude,longitude);
            }
        }
    };
    /**
     * Filled by cacheViewReferences at the start of every updateUI and null before the first call.
     */
    private Button btnScanType;
    private Button btnSyncData;
    private TextView txtLocations;
    private TextView txtUserInfo;

    /**
     * Redraws all status views from the preferences and the shared fields; it touches views, so
     * each caller on a worker thread posts it with runOnUiThread.
     */
    public void updateUI() {
        cacheViewReferences();
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        updateUserInfo(prefs);
        // Runs before the validate button is set below, so when shipments are loaded their summary
        // replaces the "not scanned" count that updateLocationInfo may write.
        updateLocationInfo();

        // In archive view the scan type button offers a way back; changeScanType tests the same
        // condition to decide what a tap does.
        if (selectedArchiveTimestamp > 0) {
            btnScanType.setText(getString(R.string.back_to_scan_mode));
        } else {
            setButtonTextFromPrefs(prefs, SCAN_TYPE, R.string.default_scan_type, btnScanType);
        }

        // the shipments can arrive before validateShipments has made the filtered copy
        boolean has_shipments_expected = shipments_expected != null && shipments_expected.size() > 0 && shipments_expected_filtered != null;
        int visibility = has_shipments_expected ? View.VISIBLE : View.GONE;
        findViewById(R.id.validate_button).setVisibility(visibility);

        // For container "TRAILER" with 3 of 10 expected shipments left, the text starts "TRAILER -
        // 3 of 10 ", followed by the "no" string and the scan type label.
        if (has_shipments_expected) {
            ((Button) findViewById(R.id.validate_button)).setText(String.format(Locale.US, "%s - %d of %d %s %s", shipments_expected_type, shipments_expected_filtered.size(), shipments_expected.size(), getString(R.string.no), prefs.getString(SCAN_TYPE, "na")));
        }

        updateSyncButton();
        Log.d("debug", "Update UI");
    }

    private void cacheViewReferences() {
        btnScanType = findViewById(R.id.btnScanType);
        txtUserInfo = findViewById(R.id.txtUserInfo);
        txtLocations = findViewById(R.id.txtLocation);
        btnSyncData = findViewById(R.id.btnSyncData);
    }

    private void updateUserInfo(SharedPreferences prefs) {
        // Unset values show the default string resources here, while onRead reads the same keys
        // with "NA" as the default.
        String userInfo = String.format("%s %s, %s",
                getString(R.string.hi),
                prefs.getString(EMPLOYEE_CODE, getString(R.string.default_employee_code)),
                prefs.getString(ACCOUNT_CODE, getString(R.string.default_account_code)));
        txtUserInfo.setText(userInfo);
    }

    private void updateLocationInfo() {
        // Stop details show only for a stored row closer than 1.0. Otherwise the raw fix is shown
        // to three decimals (40.71234 shows as 40.712), or a toast and label report a missing fix
        // or a missing fine location permission.
        if (location_info != null && location_info.get("distance").getAsDouble() < 1.0) {
            String location_info_string = String.format("%s %s %s %s",
                    location_info.get("sequence").getAsString(),
                    location_info.get("dealercode").getAsString(),
                    location_info.get("dealername").getAsString(),
                    location_info.get("address1").getAsString());
            txtLocations.setText(location_info_string);
            if (shipments_expected_filtered != null) {
                ((Button) findViewById(R.id.validate_button)).setText(String.format(Locale.US, "%d %s", shipments_expected_filtered.size(), getString(R.string.not_scanned)));
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (latitude != 0f) {
                    txtLocations.setText(String.format(Locale.US, "%.3f, %.3f", latitude, longitude));
                } else {
                    showToast(getString(R.string.location_not_found));
                    txtLocations.setText(getString(R.string.location_not_found));
                }
            } else {
                showToast(getString(R.string.location_permission_denied));
                txtLocations.setText(getString(R.string.location_permission_denied));
            }
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    private void updateSyncButton() {
        // getEntryToSync runs on a worker, and the visibility change is posted back: the button
        // shows only while an unsent entry exists. shutdown() lets the queued task finish and then
        // frees the thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            BarcodeEntry nextBarcodeEntry = db.barcodeEntryDao().getEntryToSync();
            runOnUiThread(() -> {
                if (nextBarcodeEntry == null) {
                    btnSyncData.setVisibility(View.INVISIBLE);
                } else {
                    btnSyncData.setVisibility(View.VISIBLE);
                }
            });

        });
        executorService.shutdown();
    }
    private void setButtonTextFromPrefs(SharedPreferences prefs, String key, int defaultResId, Button button) {
        String defaultText = getString(defaultResId);
        // Shows the stored label, or the default resource text when nothing is stored.
        String cachedText = prefs.getString(key, defaultText);
        button.setText(cachedText);
    }
    public void changeUserInfo(View v) {
        CharSequence[] items = {getString(R.string.change_account),getString(R.string.change_name)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Row 0 opens the account picker and row 1 the initials prompt.
        builder.setItems(items, (dialog, which) -> {
            switch (which) {
                case 0:
                    changeAccount(v);
                    break;
                case 1:
                    changeEmployeeName(v);
                    break;
            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void changeAccount(View v) {
        CharSequence[] items = {"CM", "CW", "FM", "FW", "BN", "GM", "IT"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The chosen code is stored as text; accountId maps it to the number sent with the stop
        // lookup, so the two lists must hold the same codes.
        builder.setTitle(getString(R.string.change_account)).setItems(items, (dialog, which) -> {
            SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ACCOUNT_CODE, (String) items[which]);
            editor.apply();
            updateUI();
        }).setNegativeButton(getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public int accountId(String account_code) {
        // Any code not listed, including the "NA" default from the preferences, gives 0.
        switch (account_code) {
            case "CM":
                return 135;
            case "CW":
                return 164;
            case "FM":
                return 187;
            case "FW":
                return 148;
            case "BN":
                return 145;
            case "GM":
                return 139;
            case "IT":
                return 115;
            default:
        }
        return 0;
    }
    public void changeSelectedArchive() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Rows are built in the order getArchiveTimestamp returns, so the tapped index picks the
        // matching timestamp from the same list. The query runs on a worker, and the dialog is
        // shown on the UI thread.
        executorService.execute(() -> {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            List<Long> archiveTimestamps = db.barcodeEntryDao().getArchiveTimestamp();
            CharSequence[] items = new CharSequence[archiveTimestamps.size()];
            for (int i = 0; i < archiveTimestamps.size(); i++) {
                String formattedDate = sdf.format(new Date(archiveTimestamps.get(i)));
                items[i] = formattedDate;
            }

            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.choose_archive)).setItems(items, (dialog, which) -> {
                    updateLiveDataEntries(archiveTimestamps.get(which));
                    updateUI();
                }).setNegativeButton(getString(R.string.cancel), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            });

        });
    }

    public void changeScanType(View v) {
        // In archive view the button only returns to the live scans, and no dialog opens.
        if (selectedArchiveTimestamp > 0) {
            updateLiveDataEntries(0);
            updateUI();
            return;
        }
        CharSequence[] items = {
                getString(R.string.delivery_scan),
                getString(R.string.receive_scan),
                getString(R.string.load_scan),
                getString(R.string.overage_scan),
                getString(R.string.recycle_scan),
                getString(R.string.pickup_scan)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.change_scan_type))
                .setItems(items, (dialog, which) -> {
                    SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    String selectedScanType = (String) items[which];
                    showToast(selectedScanType);
                    editor.putString(SCAN_TYPE, selectedScanType);
                    int scan_type_id = 0;
                    // Maps each dialog position to the stored id: 0→1, 1→2, 2→4, 3→103, 4→9, 5→6.
                    // validateShipments treats ids 1 and 4 specially and handles all others the
                    // way it handles 2.
                    switch (which) {
                        case 0: scan_type_id = 1; break;
                        case 1: scan_type_id = 2; break;
                        case 2: scan_type_id = 4; break;
                        case 3: scan_type_id = 103; break;
                        case 4: scan_type_id = 9; break;
                        case 5: scan_type_id = 6; break;
                    }

                    editor.putInt(SCAN_TYPE_ID, scan_type_id);
                    editor.apply();
                    // Runs after apply(), which updates the in-memory preferences at once, so the
                    // worker in validateShipments reads the new id; which server timestamp counts
                    // as done depends on that id.
                    validateShipments();
                    updateUI();
                })
                .setNegativeButton(getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void changeEmployeeName(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_initials));
        builder.setMessage(getString(R.string.two_to_five_letters));
        final EditText input = new EditText(this);
        // Together with the length check below, stored initials are 2 to 5 characters; a shorter
        // entry only shows a toast, the dialog still closes and nothing is saved.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            String employeeName = input.getText().toString();
            if (employeeName.length() < 2) {
                showToast(getString(R.string.min_length));
                return;
            }
            SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(EMPLOYEE_CODE, employeeName);
            editor.apply();
            updateUI();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        AlertDialog dialog = builder.create();
        dialog.show();
        // The keyboard request is posted 100 ms after show(), so it runs after the dialog has been
        // displayed.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    public void syncDataWithServer(View v) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Starts an upload chain. It takes the entry getEntryToSync returns and sends it with
        // uploadAll true, unless another chain has already claimed that id in entriesSending.
        // After each success, sendScanToServer calls this method again, so entries go one at a
        // time until none remain or a send fails; the next scan starts a new chain.
        executor.execute(()-> {

            try {
                BarcodeEntry nextEntry = db.barcodeEntryDao().getEntryToSync();
                if (nextEntry == null) {
                    Log.d("Debug","no barcode entry to sync");
                    return;
                }
                if (!entriesSending.add(nextEntry.id)) {
                    return;
                }
                sendScanToServer(nextEntry, true);
            } catch (Exception ex) {
                Log.d("itrack-fail", String.valueOf(ex.getMessage()));
            }
        });
        executor.shutdown();
    }
    public void sendScanToServer(BarcodeEntry entry, boolean uploadAll) {
        Log.d("iTrack","sendScanToServer");
        // Sends one entry as a GET. On HTTP 200 it sets syncTimestamp, keeps the reply's
        // metadata.shipment JSON in extendedInfo, updates the row and plays a short tone. Any
        // other status or an exception leaves the row as it was.
        new Thread(() -> {
            boolean synced = false;
            try {
                // The placeholders are filled in order: barcode, damaged, account, employee, scan
                // type id, dispatch id, delivery id, lng, lat, route name, dealer code, driver
                // entry type and scan time. Dispatch and delivery are always 0, route and dealer
                // empty, and driver entry type 1.
                String queryString = "https://logistics.example/logistics1.asmx/PostScanWithTime?barcode=%s&damaged=%d&accountCode=%s&employeeCode=%s&scanTypeId=%d&dispatchId=%d&deliveryId=%d&lng=%f&lat=%f&routename=%s&dealerCode=%s&driverEntryType=%d&&scantime=%s";
                int damaged = (entry.damaged ? 1 : 0);
                int dispatch_id = 0;
                int delivery_id = 0;
                String route_name = "";
                String dealer_code = "";
                int driver_entry_type = 1;
                // In the pattern, %20 is literal text rather than a format field, so the time part
                // arrives already encoded: a scan at 14:05 gives "%2014:05".
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy%20HH:mm", Locale.US);
                String scantime = sdf.format(new Date(entry.timestamp));
                // Barcode, account and employee are URL-encoded. Coordinates use %f under
                // Locale.US, six decimals with a dot, and longitude comes first to match lng=
                // before lat=.
                String formattedQuery = String.format(Locale.US, queryString, URLEncoder.encode(entry.barcode, "UTF-8"), damaged, URLEncoder.encode(entry.account_code, "UTF-8"), URLEncoder.encode(entry.employee_code, "UTF-8"), entry.scan_type_id, dispatch_id, delivery_id, entry.longitude, entry.latitude, route_name, dealer_code, driver_entry_type, scantime);
                URL url = new URL(formattedQuery);
                Log.d("itrack",formattedQuery);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.d("iTrack-success",String.format("Response code %d",responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    // Set only after the whole body has been read, so an exception while reading
                    // leaves the entry unsynced.
                    entry.syncTimestamp = System.currentTimeMillis();
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(response.toString()).getAsJsonObject();
                    if (jsonObject.has("metadata")) {
                        JsonObject metadataObject = jsonObject.getAsJsonObject("metadata");
                        if (metadataObject.has("shipment")) {
                            JsonElement shipmentElement = metadataObject.get("shipment");
                            entry.extendedInfo = shipmentElement.toString();
                        }
                    }
                    db.barcodeEntryDao().update(entry);
                    synced = true;
                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                    toneGen.startTone(ToneGenerator.TONE_PROP_ACK, 20);
                    // Released 200 ms later on the main looper, after the 20 ms tone has finished.
                    new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);
                }
                connection.disconnect();
            } catch (Exception e) {
                Log.d("iTrack-Error", String.valueOf(e.getMessage()));
            }
            // Removed whether or not the send worked, so a later chain can claim the entry again.
            entriesSending.remove(entry.id);
            // The chain continues only when uploadAll was requested and this send succeeded.
            final boolean syncNext = uploadAll && synced;
            runOnUiThread(() -> {
                // Re-attaches the current query so the list shows the new sync state.
                updateLiveDataEntries(selectedArchiveTimestamp);
                updateUI();
                if (syncNext) {
                    syncDataWithServer(null);
                }
            });
        }).start();
    }
    public void stopsForLocation(String accountCode,double lat,double lng) {
        // Clearing location_info first means the location line shows coordinates while the request
        // runs and after any failure.
        location_info = null;
        playLoadingSound(0);
        Log.d("debug","stopsForLocation()");
        new Thread(() -> {
            try {
                String queryString = "https://logistics.example/logistics1.asmx/DispatchedStopsForLocation?lat=%f&lng=%f&aid=%d&deviceId=0";
                // The account code is sent as its number from accountId; an unknown code is sent
                // as 0.
                String formattedQuery = String.format(Locale.US, queryString, lat, lng, accountId(accountCode));
                URL url = new URL(formattedQuery);
                Log.d("debug",formattedQuery);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.d("debug", String.format("Response code %d", responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    Log.d("debug",response.toString());
                    String jsonStr = response.toString();
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(jsonStr).getAsJsonObject();
                    String result = jsonObject.get("result").getAsString();
                    if ("SUCCESS".equals(result)) {

                        JsonArray rowdata = jsonObject.getAsJsonArray("rowdata");
                        // The first row is taken as the nearest stop. Under distance 1.0 it
                        // becomes location_info, and if it is a dealership its deliveryid loads
                        // the expected shipments through scansForStop.
                        if (rowdata.size() > 0) {
                            JsonObject dealer = rowdata.get(0).getAsJsonObject();
                            double distance = dealer.get("distance").getAsDouble();
                            Log.d("debug", "Dealer Name: " + dealer.get("dealername").getAsString());
                            if (distance < 1.0) {
                                location_info = dealer;
                                boolean isDealership = dealer.get("dealership").getAsBoolean();
                                if(isDealership){
                                    int delivery_id = dealer.get("deliveryid").getAsInt();
                                    scansForStop(delivery_id,"");
                                }
                            }
                        }


                    }
                } else {
                    Log.d("debug","GET request failed");
                }
                connection.disconnect();
            } catch (Exception e) {
                Log.d("debug", String.valueOf(e.getMessage()));

            } finally {
                // Runs on every outcome, including exceptions, so the location line is always
                // redrawn after a lookup.
                runOnUiThread(this::updateUI);
            }
        }).start();
    }
    public void scansForStop(int deliveryId,String shuttle_name) {
        playLoadingSound(0);
        Log.d("debug","scansForStop()");
        new Thread(() -> {
            try {
                String queryString = "https://logistics.example/logistics1.asmx/Shipments?dispatchid=%d&shuttlename=%s";
                // Only the shuttle name is URL-encoded; the id is a plain integer.
                String formattedQuery = String.format(Locale.US, queryString,deliveryId,URLEncoder.encode(shuttle_name, "UTF-8"));
                URL url = new URL(formattedQuery);
                Log.d("debug",formattedQuery);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.d("debug", String.format("Response code %d", responseCode));
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    Log.d("debug",response.toString());
                    String jsonStr = response.toString();
                    JsonObject jsonObject = JsonParser.parseString(jsonStr).getAsJsonObject();
                    String result = jsonObject.get("result").getAsString();
                    // A SUCCESS reply replaces both the shipment list and the container name; any
                    // other result keeps the previous list.
                    if ("SUCCESS".equals(result)) {
                        JsonObject metadata = jsonObject.getAsJsonObject("metadata");
                        shipments_expected = metadata.getAsJsonArray("shipments");
                        shipments_expected_type = metadata.get("containername").getAsString();
                    }
                } else {
                    Log.d("debug","GET request failed");
                }
                connection.disconnect();
            } catch (Exception e) {
                Log.d("debug", String.valueOf(e.getMessage()));
            } finally {
                // Runs on every outcome, so the filtered copy and the button are rebuilt from
                // whichever list is now current.
                runOnUiThread(() -> {
                    validateShipments();
                    updateUI();
                });

            }
        }).start();
    }
    public void playErrorSound(long delayInMillis) {
        // Plays on the main looper after delayInMillis, which onRead sets to 300 ms. Each call
        // makes its own ToneGenerator and releases it 200 ms after the 100 ms tone starts.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneGen.startTone(ToneGenerator.TONE_SUP_ERROR, 100);
            handler.postDelayed(toneGen::release, 200);
        }, delayInMillis);
    }
    public void playLoadingSound(long delayInMillis) {
        // Same timing as playErrorSound with a different tone; stopsForLocation and scansForStop
        // play it with no delay as each request starts.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneGen.startTone(ToneGenerator.TONE_CDMA_ABBR_INTERCEPT, 100);
            handler.postDelayed(toneGen::release, 200);
        }, delayInMillis);
    }
    public void validateShipmentsButtonPressed(View view) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Lists the shipmentid of each shipment still in the filtered copy; tapping a row only
            // closes the dialog. updateUI shows this button only when the filtered copy is set.
            CharSequence[] items = new CharSequence[shipments_expected_filtered.size()];
            for (int i = 0; i < shipments_expected_filtered.size(); i++) {
                items[i] = shipments_expected_filtered.get(i).getAsJsonObject().get("shipmentid").getAsString();
            }
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Unscanned Shipments").setItems(items, (dialog, which) -> {
                }).setNegativeButton(getString(R.string.cancel), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            });
        });
    }

    public void validateShipments() {
        // Does nothing until scansForStop has loaded a list.
        if(shipments_expected == null){
            return;
        }
        // The field and the local point to the same copy, so the worker's removals appear in
        // shipments_expected_filtered, and the final updateUI shows the trimmed count.
        JsonArray filtered = shipments_expected_filtered = shipments_expected.deepCopy();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
            int scan_type_id = prefs.getInt(SCAN_TYPE_ID, 2);
            int size = filtered.size();
            // Walks backwards so remove(i) does not shift elements still to be visited. A shipment
            // is dropped when its timestamp for the current type is set: delivered for id 1,
            // outbound for id 4, inbound for any other id.
            for (int i = size - 1; i >= 0; i--) {
                JsonObject shipment = filtered.get(i).getAsJsonObject();
                Boolean isDateBlank;

                switch (scan_type_id) {
                    case 1:
                        isDateBlank = shipment.get("deliveredtimestamp").isJsonNull();
                        break;
                    case 4:
                        isDateBlank = shipment.get("outboundscantimestamp").isJsonNull();
                        break;
                    default:
                        isDateBlank = shipment.get("inboundscantimestamp").isJsonNull();
                }

                if (!isDateBlank) {
                    filtered.remove(i);
                }
            }

            // Filter scanned content
            List<BarcodeEntry> scannedShipments = db.barcodeEntryDao().getAllEntriesList(selectedArchiveTimestamp);
            // Each local scan removes at most one shipment with an equal shipmentid, because of
            // the break; expected [A, B, C] with scans [B, B] leaves [A, C].
            for (BarcodeEntry scannedShipment : scannedShipments) {
                Log.d("debug", scannedShipment.barcode);
                // Read again for each scan, because the previous scan may have removed an element.
                size = filtered.size();
                for (int i = 0; i < size; i++) {
                    JsonObject expectedShipment = filtered.get(i).getAsJsonObject();
                    String shipmentId = expectedShipment.get("shipmentid").getAsString();
                    if (shipmentId.equals(scannedShipment.barcode)) {
                        Log.d("debug", "Found match");
                        filtered.remove(i);
                        break;
                    }
                }
            }

            // Update UI
            runOnUiThread(this::updateUI);
        });
        executorService.shutdown();
    }
    public void deleteOldRecords(){
        // Measures the app's whole data folder, the parent of getFilesDir, which holds the
        // database among other things.
        File rootDir = getApplicationContext().getFilesDir().getParentFile();
        long rootDirSize = getFolderSize(rootDir);
        int cap_amount_mb = (1024*150);
        long cap_amount_bytes = (1024 * 1024 * 1024);
        Log.d("debug",String.format("Delete Old Records. %d of %d before",rootDirSize,cap_amount_mb));
        // Acts only above 1024 × 1024 × 1024 bytes, which is 1 GiB. It then deletes every entry
        // under the last timestamp in getArchiveTimestamp's list and runs VACUUM.
        if(rootDirSize>cap_amount_bytes){
            {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.execute(()-> {
                    List<Long> timestamps = db.barcodeEntryDao().getArchiveTimestamp();
                    if(timestamps.size()>0){
                        List<BarcodeEntry> entries = db.barcodeEntryDao().getAllEntriesList(timestamps.get(timestamps.size()-1));
                        for (BarcodeEntry entry : entries) {
                            db.barcodeEntryDao().delete(entry);
                        }
                    }
                    // VACUUM rebuilds the SQLite file so the space freed by the deletes is given
                    // back to the file system; deleting rows alone does not shrink the file.
                    SupportSQLiteDatabase dbPointer = db.getOpenHelper().getWritableDatabase();
                    dbPointer.execSQL("VACUUM");
                    runOnUiThread(()->{
                        Log.d("debug",String.format("%d of %d after",getFolderSize(rootDir),cap_amount_mb));
                        showToast("Deleted archive");
                    });
                });
            }
        }
    }
}
