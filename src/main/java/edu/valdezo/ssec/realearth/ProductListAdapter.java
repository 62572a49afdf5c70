package edu.valdezo.ssec.realearth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import edu.valdezo.ssec.librealearth.Category;
import edu.valdezo.ssec.librealearth.Constants;
import edu.valdezo.ssec.librealearth.ProdInfoDialog;
import edu.valdezo.ssec.librealearth.Product;

import java.util.List;

/**
 * Rows for one category's products: a clickable name and an info button. Must be hosted in
 * ProductsActivity, because getView casts the list's context to it and any other host throws
 * ClassCastException.
 */
public class ProductListAdapter extends ArrayAdapter<Product> {

    private static final String TAG = "RE.PLA";
    private List<Product> products;

    public ProductListAdapter(Context context, int resource, List<Product> products) {
        super(context, resource, products);
        this.products = products;
    }

    /**
     * Recycled rows keep their old views, so the text and both listeners are set on every call.
     * Skipping any of them would leave a row acting for a previously shown product.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        // Brand new line, so configure and return it.
        if(convertView == null) {
            // Inflate a collection action row layout.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.content_products, parent, false);
        }
        // Must be an older line that needs to take on the new values and be returned.

        // Grab the product from this position of the list view.
        final Product product = products.get(position);

        // Grab the parent position Category object so it can be properly passed upstream.
        // Note: The ProductsActivity instance variable 'category' is sent in via the Extras from
        //       the CategoriesActivity.
        final Category category = ((ProductsActivity)parent.getContext()).category;

        // Setup and add a listener to the product name.
        // Products are under individual categories. When clicked, set the MainActivity
        // instance to the selected product.
        TextView textView = (TextView) convertView.findViewById(R.id.prdNameText);
        textView.setText(product.getName());
        // Opens MainActivity with the tapped product and its parent category. The parent's context
        // is an Activity, so no new-task flag is needed.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.DEBUG) {
                    Log.d(TAG, "PROD clicked for product: " + product.getProductId());
                }
                Intent i = new Intent(parent.getContext(), MainActivity.class);
                if(MainActivity.DEBUG) {
                    Log.d(TAG, "New Prod ID: " + product.getProductId());
                }

                if(MainActivity.DEBUG) {
                    Log.d(TAG, "Cat name: " + category.getName());
                }
                i.putExtra(Constants.CURRENT_PRODUCT, product);
                i.putExtra(Constants.CURRENT_CATEGORY, category);
                parent.getContext().startActivity(i);
            }
        });

        // Setup and add a listener to the 'info' button next to the product name so the range
        // and legend for the product can be displayed.
        ImageButton iButton = (ImageButton)convertView.findViewById(R.id.info);
        // product is captured on each call, so the dialog always opens for the row as it is
        // currently bound.
        iButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.DEBUG) {
                    Log.d(TAG, "INFO clicked for product: " + product.getProductId());
                }
                ProdInfoDialog dialog = new ProdInfoDialog();
                dialog.setProductId(product.getProductId());
                // The tag identifies this dialog in the fragment manager.
                dialog.show(((ProductsActivity)parent.getContext()).getFragmentManager(), "Product Range and Legend");
            }
        });

        // Now that the view has been configured, return it to be rendered.
        return convertView;
    }
}
