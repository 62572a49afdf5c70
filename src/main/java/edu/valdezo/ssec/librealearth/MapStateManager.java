/*
 * Turns the map camera into five float entries in a private preferences file and rebuilds a
 * CameraPosition from them. saveMapState has to have run at least once for getSavedCameraPosition
 * to return anything but null, and the two methods must agree on the key names.
 */
package edu.valdezo.ssec.librealearth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Keeps the map's camera position (target, zoom, tilt and bearing) in its own SharedPreferences,
 * so the map comes back where the user left it.
 */
public class MapStateManager {

    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String TILT = "tilt";
    private static final String BEARING = "bearing";

    private SharedPreferences mapStatePrefs;

    public MapStateManager(Context context) {
        mapStatePrefs = context.getSharedPreferences(Constants.MAP_KEY, Context.MODE_PRIVATE);
    }

    public void saveMapState(GoogleMap map) {
        CameraPosition position = map.getCameraPosition();
        SharedPreferences.Editor editor = mapStatePrefs.edit();
        // SharedPreferences has no double type, so coordinates are narrowed to float; a restored
        // target can differ from the saved one by float rounding, about seven significant digits.
        editor.putFloat(LATITUDE, (float) position.target.latitude);
        editor.putFloat(LONGITUDE, (float) position.target.longitude);
        editor.putFloat(Constants.ZOOM_KEY, position.zoom);
        editor.putFloat(TILT, position.tilt);
        editor.putFloat(BEARING, position.bearing);
        // commit writes synchronously and returns only once the values are stored, so a reader
        // created right after sees them.
        editor.commit();
    }

    /**
     * Null when no camera position was saved yet.
     */
    public CameraPosition getSavedCameraPosition() {
        // Only the latitude key is checked, because saveMapState writes all five keys in one
        // commit; the 0 defaults below therefore apply only to a file written some other way.
        if (!mapStatePrefs.contains(LATITUDE)) {
            return null;
        }
        LatLng target = new LatLng(mapStatePrefs.getFloat(LATITUDE, 0), mapStatePrefs.getFloat(LONGITUDE, 0));
        return new CameraPosition(target, mapStatePrefs.getFloat(Constants.ZOOM_KEY, 0),
                mapStatePrefs.getFloat(TILT, 0), mapStatePrefs.getFloat(BEARING, 0));
    }
}
