// Stand-in for the Google Maps SDK (Play services app needed for the real one): keeps what is added, draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
