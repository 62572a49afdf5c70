package edu.valdezo.ssec.librealearth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 *
 * Constructor expects a context, a layout resource id, and a list of
 * categories. The overridden getView method fills in each row with the
 * category name and its product count.
 */
public class CategoryListAdapter extends ArrayAdapter<Category> {
    /**
     * The same list is passed to super; getView reads rows straight from this reference.
     */
    private List<Category> categories;

    public CategoryListAdapter(Context context, int textViewResourceId, List<Category> categories) {
        super(context, textViewResourceId, categories);
        this.categories = categories;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // what we're going to do...
        View v = convertView;
         
        // A recycled row is reused when one is given. New rows are inflated with attachToRoot
        // false because the list adds the row itself.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.content_categories, parent, false);
        }
         
        // Lookup view for data population
        Category cat = categories.get(position);
        TextView catTextView = (TextView) v.findViewById(R.id.nameText);
        catTextView.setText(cat.getName());
        TextView countTextView = (TextView) v.findViewById(R.id.countText);
        // The count column shows how many products were filed under this category; for example, 3
        // products show "3".
        countTextView.setText(cat.getProducts().size() + "");
         
        // Return the completed view to render on screen
        return v;
    }
}
