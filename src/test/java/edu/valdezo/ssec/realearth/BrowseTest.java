/*
 * Walks from the main screen into the category list, a category's products and back. It checks
 * sort order and product counts, which row is selected on arrival, the Up button's parent,
 * choosing a product and having it survive a fresh process, and the page URL in the product info
 * dialog. Counts come from the default server data that AppTestBase copies in.
 */
package edu.valdezo.ssec.realearth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import edu.valdezo.ssec.librealearth.Constants;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class BrowseTest extends AppTestBase {

    /** In touch mode, as when tapped, a list keeps the row that setSelection chose for its layout. */
    private static int selectedRow(Activity activity) {
        // Read by reflection because it is a private field of the platform list class.
        return ReflectionHelpers.getField(list(activity), "mResurrectToPosition");
    }

    @Test
    public void categoriesShowSortedWithCountsAndTheMainCategorySelected() {
        MainActivity main = launch();
        main.findViewById(R.id.category_label).performClick();
        CategoriesActivity categories = follow(main, CategoriesActivity.class);

        assertEquals(Arrays.asList("Favorites 0", "Global 3", "Land 2", "Ocean 1", "Weather 1"),
                rows(categories, R.id.nameText, R.id.countText));
        // Row 1 is Global, the main screen's category after launch; Favorites sorts first with 0
        // products.
        assertEquals(1, selectedRow(categories));

        // Up is handled, towards the manifest's parent; the host then brings that activity back.
        assertTrue(shadowOf(categories).clickMenuItem(android.R.id.home));
        // Only the class the parent Intent targets is checked; the test doesn't bring that
        // activity back itself.
        assertEquals(MainActivity.class.getName(), categories.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void menuProductsOpensTheCategories() {
        MainActivity main = launch();
        menu(main, R.id.action_products);
        CategoriesActivity categories = follow(main, CategoriesActivity.class);
        assertEquals(5, list(categories).getAdapter().getCount());
    }

    @Test
    public void aCategoryListsItsProductsAndUpReturnsToTheMainCategory() {
        MainActivity main = launch();
        menu(main, R.id.action_products);
        CategoriesActivity categories = follow(main, CategoriesActivity.class);
        // Row 2 is Land in sorted order.
        tapRow(categories, 2);
        ProductsActivity products = follow(categories, ProductsActivity.class);

        assertEquals(Arrays.asList("Snow Cover", "Vegetation Index"), rows(products, R.id.prdNameText));
        assertEquals(View.VISIBLE, row(products, 0).findViewById(R.id.info).getVisibility());

        shadowOf(products).clickMenuItem(android.R.id.home);
        CategoriesActivity again = follow(products, CategoriesActivity.class);
        // Nothing was chosen from Land, so the main screen's category is still Global and row 1 is
        // selected again.
        assertEquals(1, selectedRow(again));
    }

    @Test
    public void productLabelOpensTheCategorysProductsWithTheCurrentOneSelected() {
        // Row 1 is Global.
        MainActivity main = choose(launch(), 1, "Global Visible");
        main.findViewById(R.id.product_label).performClick();
        ProductsActivity products = follow(main, ProductsActivity.class);

        assertEquals(Arrays.asList("Global Infrared", "Global Visible", "Sea Surface Temperature"),
                rows(products, R.id.prdNameText));
        // Global Visible is second of three in name order, so row 1.
        assertEquals(1, selectedRow(products));
    }

    @Test
    public void choosingAProductShowsItAndIsRememberedForTheNextLaunch() {
        // Row 4 is Weather.
        MainActivity chosen = choose(launch(), 4, "Radar");

        assertEquals("Weather", text(chosen, R.id.category_label));
        assertEquals("Radar", text(chosen, R.id.product_label));
        assertEquals(6, times(chosen).size());
        // Weather sits at index 4 of allProducts, and Radar's id there is nexrad.
        assertEquals("nexrad", MainActivity.allProducts.get(4).getProducts().get(0).getProductId());

        // The statics are cleared, so the next launch can only show Weather and Radar from what
        // the app stored outside static fields.
        freshProcess();
        MainActivity next = launch();
        assertEquals("Weather", text(next, R.id.category_label));
        assertEquals("Radar", text(next, R.id.product_label));
    }

    @Test
    public void infoButtonShowsTheProductDetailsPage() {
        MainActivity main = launch();
        main.findViewById(R.id.product_label).performClick();
        ProductsActivity products = follow(main, ProductsActivity.class);

        // Row 2 of Global's list is Sea Surface Temperature, whose id sst appears in the page URL.
        row(products, 2).findViewById(R.id.info).performClick();
        idle();

        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Product Details", shadowOf(details).getTitle().toString());
        WebView page = (WebView) shadowOf(details).getView();
        // The info URL is built from the server base and the product id, with body=yes.
        assertEquals(Constants.REALEARTH_SERVER + "/api/info?products=sst&body=yes", shadowOf(page).getLastLoadedUrl());
    }
}
