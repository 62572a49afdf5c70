/*
 * Drives MainActivity through its time dialog and favourites toggle, then checks what it shows and
 * stores: the time labels and picked times after a zone and interval change, the tile overlays
 * that follow the picked times, and products added to and removed from a Favorites category.
 * Preferences are read directly from the activity's private store, and some tests seed that store
 * before launch so the activity starts from those settings. A freshProcess call between two
 * launches checks that a choice is still there afterwards.
 */
package edu.valdezo.ssec.realearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class OptionsTest extends AppTestBase {

    /**
     * Opens the private preferences file named MainActivity, which holds both the time keys and
     * the favourite entries, so tests can seed it before a launch or check what was stored.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gathers the product names of every category with the given name in the activity's static
     * catalogue, in catalogue order. No match gives an empty list. It reads allProducts at call
     * time, so it sees any change the activity has made since launch.
     */
    private static List<String> products(String category) {
        List<String> names = new ArrayList<>();
        for (Category c : MainActivity.allProducts) {
            if (c.getName().equals(category)) {
                for (Product p : c.getProducts()) {
                    names.add(p.getName());
                }
            }
        }
        return names;
    }

    /**
     * Reads the toggle's title from the toolbar menu; it switches between the add and remove
     * wording as the shown product enters or leaves Favorites.
     */
    private static String favoritesTitle(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_favorites).getTitle().toString();
    }

    @Test
    public void timeOptionsRelabelAndRepickTheTimesAndAreKept() {
        MainActivity activity = launch();
        // With UTC and the third interval choice, the half-hourly times are thinned to every
        // fourth one, two hours apart from the newest, so six of the 24 remain.
        timeOptions(activity, R.id.tz_utc, 2);

        List<String> everyFourthUtc = Arrays.asList("Dec 15, 2026 14:30:00 UTC", "Dec 15, 2026 12:30:00 UTC",
                "Dec 15, 2026 10:30:00 UTC", "Dec 15, 2026 08:30:00 UTC", "Dec 15, 2026 06:30:00 UTC",
                "Dec 15, 2026 04:30:00 UTC");
        assertEquals(everyFourthUtc, times(activity));
        // Overlay index 4 loads the second picked time, 12:30, so the tile URLs follow the thinned
        // list rather than the old one.
        assertEquals(true, tileUrl(overlays(activity).get(4)).contains("products=globalir_20261215_123000&"));

        // The picked zone and interval must survive a new process and give the same six labels on
        // the next launch.
        freshProcess();
        assertEquals(everyFourthUtc, times(launch()));
    }

    @Test
    public void anIntervalPicksNoMoreTimesThanThereAre() {
        // Seeded with commit, which writes synchronously, so the activity reads interval option 1
        // and UTC when it starts.
        prefs().edit().putInt("time_interval_key", 1).putString("time_zone_key", "TIME_UTC").commit();
        // The intent's extras open the vegetation product in Land instead of the default product.
        Intent vegetation = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("CURRENT_PRODUCT", new Product("ndvi", "Vegetation Index", ""))
                .putExtra("CURRENT_CATEGORY", new Category("Land"));

        MainActivity activity = launch(MainActivity.class, vegetation);

        // This product has only two times, two days apart, and option 1 keeps both.
        assertEquals(Arrays.asList("Dec 15, 2026 00:00:00 UTC", "Dec 13, 2026 00:00:00 UTC"), times(activity));

        // Copied first so that the overlays in use before the change can still be reached
        // afterwards.
        List<TileOverlay> before = new ArrayList<>(overlays(activity));
        // Option 2 would step past the second of only two times, so only the newest remains and a
        // single overlay takes the place of the two.
        timeOptions(activity, R.id.tz_utc, 2);
        assertEquals(Collections.singletonList("Dec 15, 2026 00:00:00 UTC"), times(activity));
        assertEquals(1, overlays(activity).size());
        assertTrue(tileUrl(overlays(activity).get(0)).contains("products=ndvi_20261215_000000&"));
        // A tile thread may still ask an overlay that was replaced.
        assertNull(((UrlTileProvider) ReflectionHelpers.getField(before.get(0), "tileProvider")).getTileUrl(3, 5, 4));
    }

    @Test
    public void aCancelledZoneIsNotAppliedByALaterOk() {
        MainActivity activity = launch();
        List<String> local = times(activity);
        // UTC is chosen and then cancelled; the second dialog is confirmed without any change, so
        // a zone held over from the cancel would turn the labels to UTC.
        menu(activity, R.id.action_time);
        dialog(activity).findViewById(R.id.tz_utc).performClick();
        dialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        menu(activity, R.id.action_time);
        dialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(local, times(activity));
    }

    @Test
    public void favoritesAreAddedKeptAndRemovedBackToTheOwnCategory() {
        MainActivity activity = launch();
        // The toggle adds the shown product: it appears under Favorites, and its id is stored with
        // a JSON pair holding its own category and its name.
        menu(activity, R.id.action_favorites);

        assertEquals(Collections.singletonList("Global Infrared"), products("Favorites"));
        assertEquals("[\"Global\",\"Global Infrared\"]", prefs().getString("globalir", null));
        assertEquals("Remove from Favorites", favoritesTitle(activity));

        // After a new process the favourite is listed again, and choosing it shows it under
        // Favorites.
        freshProcess();
        MainActivity next = launch();
        assertEquals(Collections.singletonList("Global Infrared"), products("Favorites"));
        MainActivity favorite = choose(next, 0, "Global Infrared");
        assertEquals("Favorites", text(favorite, R.id.category_label));

        // Removing it while it is shown under Favorites empties that category, deletes the stored
        // entry and moves the label back to its own category, Global.
        menu(favorite, R.id.action_favorites);

        assertEquals(Collections.emptyList(), products("Favorites"));
        assertFalse(prefs().contains("globalir"));
        assertEquals("Global", text(favorite, R.id.category_label));
        assertEquals("Add to Favorites", favoritesTitle(favorite));
    }

    @Test
    public void removingAFavoriteFromItsOwnCategoryLeavesThatCategoryWhole() {
        MainActivity activity = launch();
        // Adding and then at once removing while the product is shown under Global must take it
        // out of Favorites only; Global keeps all three of its products in order.
        menu(activity, R.id.action_favorites);
        menu(activity, R.id.action_favorites);

        assertEquals(Collections.emptyList(), products("Favorites"));
        assertEquals(Arrays.asList("Global Infrared", "Global Visible", "Sea Surface Temperature"), products("Global"));
    }

    @Test
    public void aFavoriteListedInTwoCategoriesIsRebuiltOnce() {
        // The saved pair names Ocean, while the catalogue lists sst under both Global and Ocean;
        // Favorites must still get it once, not once per category.
        prefs().edit().putString("sst", "[\"Ocean\",\"Sea Surface Temperature\"]").commit();
        launch();
        assertEquals(Collections.singletonList("Sea Surface Temperature"), products("Favorites"));
    }
}
