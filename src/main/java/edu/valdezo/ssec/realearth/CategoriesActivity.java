package edu.valdezo.ssec.realearth;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.CategoryListAdapter;
import edu.valdezo.ssec.librealearth.Constants;
import edu.valdezo.ssec.librealearth.SingletonClass;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the sorted top-level categories; tapping one opens ProductsActivity with that category's
 * products.
 */
public class CategoriesActivity extends AppCompatActivity {

    private static final String TAG = "RE.CA";

    /**
     * Static, so the list and the highlighted row outlive any one instance and survive re-creation
     * within the same process.
     */
    private static ArrayList<Category> catList;
    private static int currentIndex;
    /**
     * Cleared after the first onCreate, so the Global default is applied only once per process.
     */
    private static boolean needsInit = true;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save off the category information for restoring the state when this activity is re-created.
        SingletonClass.getInstance().setTopList(catList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(MainActivity.DEBUG) {
            Log.d(TAG, "onCreate() in...");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        Toolbar toolbar = (Toolbar) findViewById(R.id.categories_toolbar);
        setSupportActionBar(toolbar);

        // For navigating back to MainActivity instance.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup the category array list.
        catList = SingletonClass.getInstance().getTopList();

        // Sort the category list.
        Collections.sort(catList);

        // Initialize defaults if needed: start on the Global category.
        if(needsInit) {
            // If no category is named "Global", currentIndex keeps its previous value, which is 0
            // on first run.
            for(int i = 0 ; i < catList.size() ; i++) {
                if (catList.get(i).getName().equals(MainActivity.DEFAULT_CATEGORY)) {
                    currentIndex = i;
                    break;
                }
            }
            needsInit = false;
        }

        // ProductsActivity sends CURRENT_CATEGORY_INDEX as a position in SingletonClass's top
        // list, so it only points at the right row here when that list is in the same sorted
        // order.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Update current category index so that the highlighted line is correct.
            currentIndex = extras.getInt(MainActivity.CURRENT_CATEGORY_INDEX, currentIndex);
        }

        // Setup and attach the listview adapter for the lines.
        CategoryListAdapter adapter = new CategoryListAdapter(this, R.layout.content_categories, catList);

        // Attach the category list to the list view and add listener.
        ListView v = (ListView)findViewById(R.id.listView);
        v.setAdapter(adapter);
        v.setSelection(currentIndex);
        v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(CategoriesActivity.this, ProductsActivity.class);
                Category cat = (Category)parent.getAdapter().getItem(position);

                // Update information to get back to same category row in category listview.
                currentIndex = position;

                // Setup the extras to transfer to the products activity.
                i.putExtra(MainActivity.CAT_PRODUCTS, cat.getProducts());
                // ProductsActivity reads the products and the category back under these two keys.
                i.putExtra(Constants.CURRENT_CATEGORY, cat);
                startActivity(i);
            }
        });
    }

}
