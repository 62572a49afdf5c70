/*
 * Checks the main screen against the default server data: startup labels, times and tile overlays,
 * the no-network alert when the server is stopped or sends no times, picking a time, the map type,
 * line and location toggles, the About dialog, new images arriving, and what survives a stop or a
 * recreate. Expected times go through display, which turns server UTC stamps into spinner text, so
 * the checks hold in any default time zone.
 */
package edu.valdezo.ssec.realearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Constants;
import edu.valdezo.ssec.librealearth.Product;
import edu.valdezo.ssec.realearth.server.RealEarthServer;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainScreenTest extends AppTestBase {

    /**
     * The six latest globalir stamps, in UTC and half an hour apart, newest first as the spinner
     * lists them.
     */
    private static final List<String> NEWEST_IR = Arrays.asList("20261215.143000", "20261215.140000",
            "20261215.133000", "20261215.130000", "20261215.123000", "20261215.120000");

    /**
     * Parses each yyyyMMdd.HHmmss stamp as UTC and formats it with the pattern in the given zone,
     * keeping input order; a stamp in another form throws ParseException.
     */
    static List<String> display(List<String> serverTimes, String pattern, TimeZone zone) throws Exception {
        SimpleDateFormat server = new SimpleDateFormat("yyyyMMdd.HHmmss");
        server.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat shown = new SimpleDateFormat(pattern);
        shown.setTimeZone(zone);
        List<String> out = new ArrayList<>();
        for (String t : serverTimes) {
            out.add(shown.format(server.parse(t)));
        }
        return out;
    }

    @Test
    public void openShowsGlobalInfraredWithItsNewestTimesAndOverlays() throws Exception {
        MainActivity activity = launch();

        assertEquals("RealEarth", activity.getSupportActionBar().getTitle());
        assertEquals("Global", text(activity, R.id.category_label));
        assertEquals("Global Infrared", text(activity, R.id.product_label));
        // Default zone and a 12-hour pattern with zone name, matching the TIME_LOCAL value
        // freshProcess sets.
        assertEquals(display(NEWEST_IR, "MMM dd, yyyy h:mm:ss a z", TimeZone.getDefault()), times(activity));
        List<String> categories = new ArrayList<>();
        for (Category c : MainActivity.allProducts) {
            categories.add(c.getName() + " " + c.getProducts().size());
        }
        assertEquals(Arrays.asList("Favorites 0", "Global 3", "Land 2", "Ocean 1", "Weather 1"), categories);

        List<TileOverlay> overlays = overlays(activity);
        assertEquals(6, overlays.size());
        // The last overlay is the newest time and lies on top.
        assertEquals(6f, overlays.get(5).getZIndex(), 0f);
        // After the product id, joined to the stamp's date and time by underscores, the URL
        // carries the tile's x, y and z, the current lines setting, and fixed device, client and
        // version parameters.
        assertEquals(Constants.REALEARTH_SERVER + "/api/image?products=globalir_20261215_143000&x=3&y=5&z=4"
                + "&lines=labels&device=Android&client=RealEarth&version=1.1.0", tileUrl(overlays.get(5)));
        // Overlay 0 holds the oldest time; the trailing ampersand makes the whole stamp match, not
        // just a prefix.
        assertTrue(tileUrl(overlays.get(0)).contains("products=globalir_20261215_120000&"));
    }

    @Test
    public void noNetworkShowsTheAlertWithoutCrashing() throws Exception {
        // Takes the text after the last colon of the URL, since the greedy pattern strips
        // everything up to it, so the server can come back on the address the app uses.
        int port = Integer.parseInt(server.getUrl().replaceAll(".*:", ""));
        server.stop();
        try {
            MainActivity activity = launch();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.no_net_title), shadowOf(alert).getTitle().toString());
            assertTrue(alert.isShowing());
            assertNull(MainActivity.allProducts);

            // Rotated after the alert: there is no product to save or times to restore.
            controller(activity).recreate();
            assertNull(MainActivity.allProducts);
        } finally {
            // Restarted in finally, so later tests reach a server even when an assertion above
            // fails.
            server = new RealEarthServer(port, data);
        }
    }

    @Test
    public void timesThatCannotBeReadShowTheNoNetworkAlert() throws Exception {
        String json = new String(Files.readAllBytes(data), "UTF-8");
        // Empties the first times array in the data; [^\]]* stops at the first closing bracket, so
        // only that list changes.
        Files.write(data, json.replaceFirst("\"times\": \\[[^\\]]*\\]", "\"times\": []").getBytes("UTF-8"));

        MainActivity activity = launch();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_net_title), shadowOf(alert).getTitle().toString());
    }

    @Test
    public void pickingATimeShowsItsOverlayAlone() {
        MainActivity activity = launch();
        Spinner spinner = activity.findViewById(R.id.timechooser);

        // Spinner position 2 maps to overlay 6 - 1 - 2 = 3, the only one left visible.
        spinner.setSelection(2);
        idle();

        List<TileOverlay> overlays = overlays(activity);
        for (int i = 0; i < overlays.size(); i++) {
            assertEquals("overlay " + i, i == 3, overlays.get(i).isVisible());
        }
    }

    @Test
    public void mapLabelsSwitchTheBaseMapOffAndOn() {
        MainActivity activity = launch();
        GoogleMap map = map(activity);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        menu(activity, R.id.action_map_labels);
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        // A second toggle brings back NORMAL, so each use flips the type.
        menu(activity, R.id.action_map_labels);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void mapLinesComeOffAndBackInTheTileUrls() {
        MainActivity activity = launch();
        TileOverlay newest = overlays(activity).get(5);

        menu(activity, R.id.action_map_lines);
        // The same overlay object now yields a URL without the parameter, so the setting is read
        // when each URL is built.
        assertFalse(tileUrl(newest).contains("&lines=labels"));
        menu(activity, R.id.action_map_lines);
        // Back on, the parameter returns between the tile coordinates and device.
        assertTrue(tileUrl(newest).contains("&x=3&y=5&z=4&lines=labels&device"));
    }

    @Test
    public void locationServicesSwitchTheMyLocationLayer() {
        // Granted before launch so the My Location layer can be on from startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();
        GoogleMap map = map(activity);
        assertTrue(map.isMyLocationEnabled());

        menu(activity, R.id.action_loc_svcs);
        assertFalse(map.isMyLocationEnabled());
        menu(activity, R.id.action_loc_svcs);
        assertTrue(map.isMyLocationEnabled());
    }

    @Test
    public void locationServicesNeedThePermission() {
        MainActivity activity = launch();

        menu(activity, R.id.action_loc_svcs);

        assertFalse(map(activity).isMyLocationEnabled());
        // Without the permission the layer stays off and locServicesOn stays true, its value after
        // freshProcess.
        assertTrue((Boolean) ReflectionHelpers.getStaticField(MainActivity.class, "locServicesOn"));
    }

    @Test
    public void whereAmIMovesToTheLastKnownLocation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location madison = new Location(LocationManager.GPS_PROVIDER);
        madison.setLatitude(43.07);
        madison.setLongitude(-89.4);
        madison.setTime(System.currentTimeMillis());
        // The GPS fix is fed to the LocationManager shadow before launch, so a location is known
        // at startup.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(madison);

        MainActivity activity = launch();
        GoogleMap map = map(activity);

        // Launch alone shows the toast and moves the camera to that fix.
        assertEquals("Moving to new location", ShadowToast.getTextOfLatestToast());
        assertEquals(43.07, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-89.4, map.getCameraPosition().target.longitude, 1e-9);
        GoogleMap.OnMyLocationButtonClickListener button =
                ReflectionHelpers.getField(map, "myLocationButtonClickListener");
        // Returning true tells the map the click was handled, so its own default move doesn't run;
        // the zoom afterwards is 6.
        assertTrue(button.onMyLocationButtonClick());
        assertEquals(6f, map.getCameraPosition().zoom, 0f);

        controller(activity).pause().stop();
        Location later = new Location(madison);
        later.setLatitude(40.0);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(later);
        idle();
        // After stop, the fix at latitude 40 must not replace the stored location, which stays at
        // 43.07.
        assertEquals(43.07, ((Location) ReflectionHelpers.getStaticField(MainActivity.class, "mLocation")).getLatitude(), 1e-9);
    }

    @Test
    public void aboutShowsTheVersionAndWebpage() {
        MainActivity activity = launch();

        menu(activity, R.id.action_about);

        AlertDialog about = dialog(activity);
        assertEquals("About RealEarth", shadowOf(about).getTitle().toString());
        String shown = ((TextView) about.findViewById(R.id.app_version_and_link)).getText().toString();
        // The version and the webpage line are separated by a blank line.
        assertEquals("Version: 1.1.0\n\nVisit Webpage: http://www.appmaker.example/viewer", shown);
    }

    @Test
    public void newImagesRefreshTheTimeList() throws Exception {
        MainActivity activity = launch();
        String json = new String(Files.readAllBytes(data), "UTF-8");
        // Every time list ending in the newest globalir stamp gains a newer stamp after it.
        Files.write(data, json.replace("\"20261215.143000\"]", "\"20261215.143000\", \"20261215.150000\"]").getBytes("UTF-8"));

        // Run directly instead of on a schedule; the update reaches the UI through the main
        // looper, hence waitFor.
        new CheckForNewImages(activity, Constants.REALEARTH_SERVER + "/api/products?products=globalir").run();
        // Still six entries: the new stamp first, then the five newest old ones, so the oldest
        // drops off.
        List<String> expected = new ArrayList<>(NEWEST_IR.subList(0, 5));
        expected.add(0, "20261215.150000");
        List<String> shown = display(expected, "MMM dd, yyyy h:mm:ss a z", TimeZone.getDefault());
        waitFor(() -> times(activity).equals(shown));

        // Overlay 5, the top one, now requests the new time.
        assertTrue(tileUrl(overlays(activity).get(5)).contains("products=globalir_20261215_150000&"));
    }

    @Test
    public void newImagesBeyondTheOverlaysGetOneEachAndCanBePicked() throws Exception {
        Intent snow = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("CURRENT_PRODUCT", new Product("snowcover", "Snow Cover", ""))
                .putExtra("CURRENT_CATEGORY", new Category("Land"));
        MainActivity activity = launch(MainActivity.class, snow);
        // UTC and interval row 1 are set before the update; after it the spinner holds three times
        // and there are three overlays.
        timeOptions(activity, R.id.tz_utc, 1);
        String json = new String(Files.readAllBytes(data), "UTF-8");
        // Replaces the one-stamp list with five stamps.
        Files.write(data, json.replace("[\"20261214.000000\"]", "[\"20261214.000000\", \"20261215.000000\","
                + " \"20261216.000000\", \"20261217.000000\", \"20261218.000000\"]").getBytes("UTF-8"));

        new CheckForNewImages(activity, Constants.REALEARTH_SERVER + "/api/products?products=snowcover").run();
        waitFor(() -> times(activity).size() == 3);
        assertEquals(3, overlays(activity).size());
        ((Spinner) activity.findViewById(R.id.timechooser)).setSelection(1);
        idle();

        List<TileOverlay> overlays = overlays(activity);
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(overlays.get(0).isVisible(),
                overlays.get(1).isVisible(), overlays.get(2).isVisible()));
        assertTrue(tileUrl(overlays.get(1)).contains("products=snowcover_20261216_000000&"));
    }

    @Test
    public void mapCameraSavedOnStopComesBackWithoutLocation() {
        MainActivity first = launch();
        // Values are exact in float, so a round trip through float storage returns them within
        // 1e-9.
        map(first).moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(40.5, -100.25), 5, 10, 30)));
        controller(first).pause().stop();

        // No location permission is granted here, so nothing moves the camera after the saved
        // position comes back.
        CameraPosition restored = map(launch()).getCameraPosition();

        assertEquals(40.5, restored.target.latitude, 1e-9);
        assertEquals(-100.25, restored.target.longitude, 1e-9);
        assertEquals(5f, restored.zoom, 0f);
        assertEquals(10f, restored.tilt, 0f);
        assertEquals(30f, restored.bearing, 0f);
    }

    @Test
    public void recreatingKeepsProductCategoryAnimationAndTimeSettings() {
        MainActivity radar = choose(launch(), 4, "Radar");
        // UTC and interval row 1; the first two Radar times then shown are twenty minutes apart.
        timeOptions(radar, R.id.tz_utc, 1);
        radar.findViewById(R.id.playpause).performClick();
        List<String> shown = times(radar);
        assertEquals("Dec 15, 2026 13:50:00 UTC", shown.get(0));
        assertEquals("Dec 15, 2026 13:30:00 UTC", shown.get(1));

        // recreate saves state and builds a new instance on the same controller, whose get returns
        // the new activity.
        MainActivity again = controller(radar).recreate().get();
        idle();

        assertEquals("Weather", text(again, R.id.category_label));
        assertEquals("Radar", text(again, R.id.product_label));
        // The recreated screen keeps the UTC times and interval, and playing stays on.
        assertEquals(shown, times(again));
        assertTrue(again.findViewById(R.id.playpause).isSelected());
    }
}
