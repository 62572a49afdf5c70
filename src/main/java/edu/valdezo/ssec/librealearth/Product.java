/*
 * Carries three strings, id, name and description, and writes them to a Parcel in that order; the
 * protected constructor must read them in the same order or the fields would swap. Only the name
 * takes part in ordering, and the description has no getter here, so it is only carried along
 * through the parcel.
 */
package edu.valdezo.ssec.librealearth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One RealEarth product: its id (the image tag), its display name and its description. Products
 * travel between activities in Intents and saved state, and sort by name.
 */
public class Product implements Parcelable, Comparable<Product> {

    private String productId;
    private String name;
    private String description;

    public Product(String productId, String name, String description) {
        this.productId = productId;
        this.name = name;
        this.description = description;
    }

    protected Product(Parcel in) {
        productId = in.readString();
        name = in.readString();
        description = in.readString();
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Product other) {
        // String.compareTo is case-sensitive, and two products with the same name but different
        // ids compare as 0.
        return name.compareTo(other.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(name);
        dest.writeString(description);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
