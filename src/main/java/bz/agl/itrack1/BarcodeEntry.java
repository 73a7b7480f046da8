/*
 * Room entity for one scanned barcode, also handed to the list UI; it checks whether a barcode
 * fits its account's format rules and maps the numeric scan type to a localized label. An
 * archiveTimestamp of 0 marks the entry as not yet archived, which the DAO queries rely on.
 */
package bz.agl.itrack1;

import android.content.Context;
import android.util.Log;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

//BarcodeEntry.java - Defines the format in which a barcode id stored in db or passed to UI.
@Entity
public class BarcodeEntry {

    /**
     * Room assigns the key on insert, so new entries leave it at 0.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String barcode;
    public long timestamp;
    public double latitude;
    public double longitude;
    public  boolean damaged;
    public String extendedInfo;
    public int scan_type_id;
    public long syncTimestamp;
    public long archiveTimestamp;
    public String account_code;
    public String employee_code;

    /**
     * Picks the allowed prefixes and lengths from account_code, then requires the barcode to match
     * at least one of each. account_code must be non-null, and so must barcode when rules apply.
     * Prefix and length are checked independently, so for FM a 16-character barcode starting with
     * 6 passes, just as "F1234567" does.
     */
    public Boolean is_valid_freight_type() {

        ArrayList<String> prefixes = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();

        if(account_code.equals("FM") || account_code.equals("FW")) {

            prefixes.add("F");
            prefixes.add("6");

            lengths.add(16);
            lengths.add(8);
        }
        else if(account_code.equals("BN")) {

            prefixes.add("00417");

            lengths.add(20);
        }
        else if(account_code.equals("CM") || account_code.equals("CW")) {

            prefixes.add("20");
            prefixes.add("33");
            prefixes.add("C");
            prefixes.add("D");
            prefixes.add("11");
            prefixes.add("14");

            lengths.add(9);
            lengths.add(10);
        } else {
            Log.d("itrack", "Will not validate barcode");
        }

        // With no rules for the account, the check passes
        Boolean pass_prefix = (prefixes.size() == 0);
        Boolean pass_length = (lengths.size() == 0);

        if(prefixes.size() > 0) {

            for (String prefix : prefixes
            ) {
                pass_prefix = barcode.startsWith(prefix);
                if (pass_prefix) {
                    break;
                }
            }
        }

        if(lengths.size() > 0) {
            for (int length: lengths) {
                pass_length = (barcode.length() == length);
                if(pass_length) {
                    break;
                }
            }
        }

        Log.d("itrack", String.format("pass_prefix=%s && pass_length=%s", String.valueOf(pass_prefix), String.valueOf(pass_length)));
        if(!pass_prefix || !pass_length) {
            return false;
        }
        return true;
    }

    /**
     * Maps scan_type_id to a string resource: 1, 2, 4, 6, 9 and 103 have labels, and any other id,
     * such as 0 or 3, falls through to the unknown label.
     */
    public String scan_type_name(Context context)
    {
        switch (this.scan_type_id) {

            case 1:

                return context.getString(R.string.delivery_scan);
            case 2:

                return context.getString(R.string.receive_scan);
            case 4:

                return context.getString(R.string.load_scan);
            case 6:

                return context.getString(R.string.pickup_scan);
            case 9:

                return context.getString(R.string.recycle_scan);
            case 103:

                return context.getString(R.string.overage_scan);

        }
        return context.getString(R.string.unknown_scan);
    }
}
