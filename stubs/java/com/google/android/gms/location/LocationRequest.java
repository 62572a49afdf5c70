// Stand-in for Google Play services' LocationRequest (see README.md): how often location
// updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long fastestInterval = 600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The device's LocationManager has no priorities: its enabled providers all report.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * The updates come at the fastest interval, which is what LocationManager's minimum time means.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
