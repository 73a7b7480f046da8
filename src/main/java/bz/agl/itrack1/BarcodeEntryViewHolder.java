/*
 * Holds the three TextViews of one barcode-entry list row, looked up once by id when the row view
 * is created so they can be reused on every bind.
 */
package bz.agl.itrack1;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BarcodeEntryViewHolder extends RecyclerView.ViewHolder {
    TextView tvBarcodeValue;
    TextView tvTimestamp;
    TextView tvExtendedInfo;

    public BarcodeEntryViewHolder(View itemView) {
        super(itemView);
        tvBarcodeValue = itemView.findViewById(R.id.tvBarcodeValue);
        tvTimestamp = itemView.findViewById(R.id.tvTimestamp);
        tvExtendedInfo = itemView.findViewById(R.id.tvExtendedInfo);
    }
}
