// Stand-in for Google Maps' MapsInitializer (see README.md): there is no renderer to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {}

    public static void initialize(Context context) {}
}
