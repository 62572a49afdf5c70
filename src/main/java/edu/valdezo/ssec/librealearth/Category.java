/*
 * Holds a category name and a mutable product list, and writes both to a Parcel in a fixed order,
 * name then typed list, which the Parcel constructor reads back in that same order. Ordering looks
 * at names only, so two categories with equal names compare as 0 whatever their products.
 */
package edu.valdezo.ssec.librealearth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A named group of products. getProducts returns the live list, so callers add to it directly.
 * Categories travel between activities with their products, and sort by name.
 */
public class Category implements Parcelable, Comparable<Category> {

    private String name;
    private ArrayList<Product> products = new ArrayList<Product>();

    public Category(String name) {
        this.name = name;
    }

    protected Category(Parcel in) {
        name = in.readString();
        // createTypedArrayList rebuilds each product through Product.CREATOR into a new list that
        // replaces the empty default from the field initializer; a null list written by
        // writeTypedList comes back as null.
        products = in.createTypedArrayList(Product.CREATOR);
    }

    public String getName() {
        return name;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<Product> products) {
        this.products = products;
    }

    @Override
    public int compareTo(Category other) {
        // Plain String order is case-sensitive, so uppercase names sort before lowercase ones; a
        // null name on either side throws NullPointerException.
        return name.compareTo(other.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(products);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
