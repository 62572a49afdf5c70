/*
 * Base for the app's Robolectric tests. Before each test the server's data file is copied over
 * from the default, and MainActivity's and CategoriesActivity's static fields go back to their
 * start values. Activities opened through launch are recorded and destroyed after each test. The
 * helpers drive the UI as a user would, through menus, list rows and dialogs, and read private
 * fields such as the tile overlays and tile providers through reflection.
 */
package edu.valdezo.ssec.realearth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import edu.valdezo.ssec.realearth.server.RealEarthServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app against the RealEarth server stand-in, started once on a free port of this machine
 * and named by the realearth.server setting before the app's classes load. Each test starts as a
 * fresh process would: the app's static state is reset and the server's data file is laid anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so one server serves every test in the JVM; the no-network test in MainScreenTest
     * restarts it on the same port so the address the app uses stays valid.
     */
    protected static RealEarthServer server;
    /**
     * Temporary file the server answers from; tests edit it to change what the app receives.
     */
    protected static Path data;
    /**
     * Filled by launch in launch order, so closeActivities can pause, stop and destroy each one.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        if (server == null) {
            data = Files.createTempFile("realearth", ".json");
            // Port 0 lets the system choose a free port, and getUrl then reports the address
            // actually used.
            server = new RealEarthServer(0, data);
            System.setProperty("realearth.server", server.getUrl());
        }
        // Copied every test, so edits one test makes to the data, such as added or emptied time
        // lists, don't reach the next.
        Files.copy(Paths.get(RealEarthServer.DEFAULT_DATA), data, StandardCopyOption.REPLACE_EXISTING);
        freshProcess();
    }

    @After
    public void closeActivities() {
        for (ActivityController<? extends Activity> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    /** Resets what a new process of the app starts without. */
    protected static void freshProcess() {
        // These statics outlive an activity in the JVM; without the reset, one test's chosen
        // product, category or toggles would be what the next test's first launch sees. The
        // private ones are set through reflection.
        MainActivity.allProducts = null;
        MainActivity.currentCategory = null;
        ReflectionHelpers.setStaticField(MainActivity.class, "needsInit", true);
        ReflectionHelpers.setStaticField(MainActivity.class, "locServicesOn", true);
        ReflectionHelpers.setStaticField(MainActivity.class, "mapLabelsOn", true);
        ReflectionHelpers.setStaticField(MainActivity.class, "currentMap", "&lines=labels");
        ReflectionHelpers.setStaticField(MainActivity.class, "currentTimeZone", "TIME_LOCAL");
        ReflectionHelpers.setStaticField(MainActivity.class, "mLocation", null);
        ReflectionHelpers.setStaticField(CategoriesActivity.class, "needsInit", true);
        ReflectionHelpers.setStaticField(CategoriesActivity.class, "currentIndex", 0);
    }

    protected MainActivity launch() {
        return launch(MainActivity.class, null);
    }

    protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup runs create, start, postCreate, resume and visible; idle then delivers work posted
        // during those steps, such as the map callback.
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    protected ActivityController<MainActivity> controller(MainActivity activity) {
        for (ActivityController<? extends Activity> c : controllers) {
            if (c.get() == activity) {
                // The match is by identity, so this is the controller that built this activity,
                // and the unchecked cast holds.
                return (ActivityController<MainActivity>) c;
            }
        }
        // Activities built directly with Robolectric.buildActivity are not recorded and can't be
        // found here.
        throw new IllegalArgumentException("not launched here");
    }

    /** Starts the activity that the given one asked for, as the host would. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Robolectric records the Intent an activity starts instead of starting it, so launch
        // builds the next activity from that same Intent and its extras arrive.
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return launch(expected, next);
    }

    protected static ListView list(Activity activity) {
        // The categories and products screens use different list ids; any other activity falls
        // back to the products id.
        return activity.findViewById(activity instanceof CategoriesActivity ? R.id.listView : R.id.listViewPrd);
    }

    protected static View row(Activity activity, int position) {
        ListView list = list(activity);
        // Asks the adapter for a new row view, so a row can be read without the ListView having
        // laid out its children.
        return list.getAdapter().getView(position, null, list);
    }

    protected static List<String> rows(Activity activity, int... columns) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (int column : columns) {
                // Joins the chosen columns' texts with single spaces; name and count, for example,
                // give "Global 3".
                sb.append(sb.length() > 0 ? " " : "").append(((TextView) row(activity, i).findViewById(column)).getText());
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    protected static void tapRow(Activity activity, int position) {
        // Passes the row view, its position, and the position again as the id, so the list's item
        // click listener runs as on a tap.
        list(activity).performItemClick(row(activity, position), position, position);
    }

    /** From the main screen's categories, taps the category at the position, then the product. */
    protected MainActivity choose(MainActivity main, int category, String product) {
        // Each follow asserts which activity was asked for before launching it, so a wrong screen
        // fails at that step; the three new activities join controllers.
        menu(main, R.id.action_products);
        CategoriesActivity categories = follow(main, CategoriesActivity.class);
        tapRow(categories, category);
        ProductsActivity products = follow(categories, ProductsActivity.class);
        tapProduct(products, product);
        return follow(products, MainActivity.class);
    }

    protected static void tapProduct(ProductsActivity products, String name) {
        int position = rows(products, R.id.prdNameText).indexOf(name);
        // Clicks the name TextView rather than the list item, so the handler on that view runs,
        // not the list's item listener; a name not in the list gives position -1.
        row(products, position).findViewById(R.id.prdNameText).performClick();
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper that are due now; delayed tasks wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds, checking every 20 ms; each pass idles the looper so results
        // handed on by background threads get delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    protected static void menu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the item as if tapped, through the activity's menu handling.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static List<String> times(Activity activity) {
        Spinner spinner = activity.findViewById(R.id.timechooser);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add((String) spinner.getItemAtPosition(i));
        }
        return items;
    }

    protected static GoogleMap map(Activity activity) {
        // The one-element array lets the lambda store the map; the callback arrives only once the
        // looper idles, and null is returned if it hasn't come by then.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.wxmap)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    protected static List<TileOverlay> overlays(MainActivity activity) {
        // Returns the same list object the activity's field held when read.
        return ReflectionHelpers.getField(activity, "mTileOverlay");
    }

    protected static String tileUrl(TileOverlay overlay) {
        UrlTileProvider provider = ReflectionHelpers.getField(overlay, "tileProvider");
        // Tile x=3, y=5, zoom 4 is fixed, so expected URLs can contain &x=3&y=5&z=4.
        return provider.getTileUrl(3, 5, 4).toString();
    }

    /** Time options: the zone's radio button, the interval's row, then OK. */
    protected static void timeOptions(MainActivity activity, int zone, int interval) {
        menu(activity, R.id.action_time);
        AlertDialog options = dialog(activity);
        options.findViewById(zone).performClick();
        // interval is the row position in the dialog's single-choice list; no row view is passed.
        options.getListView().performItemClick(null, interval, interval);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static AlertDialog dialog(Activity activity) {
        // Dialogs are looked up under the tag RealEarth in the platform FragmentManager; if none
        // is showing, fragment is null and getDialog throws.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("RealEarth");
        return (AlertDialog) fragment.getDialog();
    }
}
