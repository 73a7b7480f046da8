/*
 * Shows BarcodeEntry rows in a RecyclerView. Each bind fills the row's views with the barcode, a
 * line of time, coordinates and sync and damage markers, and details read from the entry's
 * extendedInfo JSON. The adapter keeps the list reference it is given, so callers swap lists
 * through setBarcodeEntries.
 */
package bz.agl.itrack1;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BarcodeEntryAdapter extends RecyclerView.Adapter <BarcodeEntryViewHolder> {
    private List<BarcodeEntry> barcodeEntries;

    public BarcodeEntryAdapter(List<BarcodeEntry> barcodeEntries) {
        this.barcodeEntries = barcodeEntries;
    }

    @Override
    public BarcodeEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_barcode_entry, parent, false);
        return new BarcodeEntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BarcodeEntryViewHolder holder, int position) {
        BarcodeEntry barcodeEntry = barcodeEntries.get(position);
        holder.tvBarcodeValue.setText(barcodeEntry.barcode);

        // The time is in 12-hour form with AM/PM, and the coordinates are rounded to two decimals,
        // so 41.87812 shows as 41.88. A syncTimestamp above 10 adds one marker, and a damaged flag
        // adds another.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        String formattedDate = sdf.format(new Date(barcodeEntry.timestamp));
        StringBuilder timestampStr = new StringBuilder();
        timestampStr.append(String.format(Locale.US, "%s, %.2f, %.2f", formattedDate, barcodeEntry.latitude, barcodeEntry.longitude));
        timestampStr.append(String.format(Locale.US, " %s", barcodeEntry.syncTimestamp > 10 ? "\u2713" : ""));
        timestampStr.append(String.format(Locale.US, " %s", barcodeEntry.damaged ? "\uD83D\uDCA5" : ""));
        holder.tvTimestamp.setText(timestampStr.toString());
        StringBuilder extendedInfo = new StringBuilder();
        if(barcodeEntry.extendedInfo != null) {
            JsonParser parser = new JsonParser();
            Log.d("debug", barcodeEntry.extendedInfo);
            // extendedInfo must be a JSON object holding asnsequence, routename and asndealercode.
            // The first two may be JSON null and then print as empty, giving the sequence, a line
            // break, then the route and dealer code.
            JsonObject extendedInfoObj = parser.parse(barcodeEntry.extendedInfo).getAsJsonObject();
            extendedInfo.append(String.format("%s\n%s %s", extendedInfoObj.get("asnsequence").isJsonNull() ? "" : extendedInfoObj.get("asnsequence").getAsString(), extendedInfoObj.get("routename").isJsonNull() ? "" : extendedInfoObj.get("routename").getAsString(), extendedInfoObj.get("asndealercode").getAsString()));
        }
        holder.tvExtendedInfo.setText(extendedInfo.toString());
    }

    @Override
    public int getItemCount() {
        return barcodeEntries.size();
    }

    /**
     * Replaces the whole list and rebinds every row.
     */
    public void setBarcodeEntries(List<BarcodeEntry> barcodeEntries) {
        this.barcodeEntries = barcodeEntries;
        notifyDataSetChanged();
    }
}
