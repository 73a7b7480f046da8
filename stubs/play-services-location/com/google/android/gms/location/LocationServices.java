// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// Play services on the device: only the members MainActivity calls, handing on to LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
