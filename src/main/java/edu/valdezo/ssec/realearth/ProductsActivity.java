package edu.valdezo.ssec.realearth;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Constants;
import edu.valdezo.ssec.librealearth.ProdInfoDialog;
import edu.valdezo.ssec.librealearth.Product;
import edu.valdezo.ssec.librealearth.SingletonClass;

import java.util.ArrayList;

/**
 * Lists the products of one category. It must be started by an intent carrying CAT_PRODUCTS and
 * CURRENT_CATEGORY.
 */
public class ProductsActivity extends AppCompatActivity implements ProdInfoDialog.ProdInfoDialogListener {

    private static final String TAG = "RE.PA";

    private int currentIndex = 0;
    /**
     * Public because ProductListAdapter reads it through its row's context. It must be set before
     * setAdapter builds any rows.
     */
    public Category category = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);

        Toolbar toolbar = (Toolbar) findViewById(R.id.products_toolbar);
        setSupportActionBar(toolbar);

        // For navigating back to CategoriesActivity instance.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no extras the next line throws NullPointerException, so this activity cannot be
        // launched without them.
        Bundle extras = getIntent().getExtras();

        // Setup the category product list.
        ArrayList<Product> prodList = (ArrayList<Product>) extras.get(MainActivity.CAT_PRODUCTS);

        // Re-attach the parent category of the products that were sent via the
        // onclick intent setup. This will be used to properly transfer the parent
        // Category object up the chain.
        category = (Category)extras.get(Constants.CURRENT_CATEGORY);

        // Update current product index so that the highlighted line is correct.
        currentIndex = extras.getInt(MainActivity.CURRENT_PRODUCT_INDEX, 0);

        // Setup and attach the listview adapter for the lines.
        ProductListAdapter adapter = new ProductListAdapter(this, R.layout.content_products, prodList);
        ListView v = (ListView)findViewById(R.id.listViewPrd);
        v.setAdapter(adapter);
        // CategoriesActivity does not send CURRENT_PRODUCT_INDEX, so from there the list always
        // starts at row 0.
        v.setSelection(currentIndex);
    }

    // Supports up navigation with the toolbar arrow key.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(MainActivity.DEBUG) {
            Log.d(TAG, "onOptionsItemSelected() in...");
        }
        if(MainActivity.DEBUG) {
            Log.d(TAG, "item id: " + item.getItemId());
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                if(MainActivity.DEBUG) {
                    Log.d(TAG, "Handling up to home...");
                }
                Intent i = new Intent(this, CategoriesActivity.class);

                // Find the category index in the top list for MainActivity's current category.
                int cIndex = 0;
                // Matched by name against MainActivity.currentCategory, not this activity's category,
                // so the category list highlights what the main screen shows. If no name matches,
                // cIndex ends at cList.size(), one past the last row.
                ArrayList<Category> cList = SingletonClass.getInstance().getTopList();
                for(Category cat: cList) {
                    // Check the category object name string with MainActivity's current category name.
                    if(cat.getName().equals(MainActivity.currentCategory.getName())) {
                        break;
                    }
                    cIndex++;
                }
                if(MainActivity.DEBUG) {
                    Log.d(TAG, "Category index: " + cIndex);
                }

                // Set index in the extras for the category activity in the onCreate() instance.
                i.putExtra(MainActivity.CURRENT_CATEGORY_INDEX, cIndex);
                // Starts CategoriesActivity with an explicit intent so the index extra reaches its
                // onCreate.
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Required by ProdInfoDialogListener.
     */
    @Override
    public void onDialogInfoSelected(DialogFragment dialog) {
        // Nothing to do here as user clicks on Okay to get out of dialog...
    }
}
