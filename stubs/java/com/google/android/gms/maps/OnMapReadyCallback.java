// Stand-in for Google Maps' OnMapReadyCallback (see stubs/README.md).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
