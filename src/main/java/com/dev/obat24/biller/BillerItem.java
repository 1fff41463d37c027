/*
 * Holds one biller product's code, name, note and price. It is carried between screens as a
 * Parcelable, and Gson reads its fields under the names given by @SerializedName. It can also hold
 * the row view that shows it and switch that row between the selected and normal border
 * backgrounds.
 */
package com.dev.obat24.biller;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.dev.obat24.R;
import com.google.gson.annotations.SerializedName;

public class BillerItem implements Parcelable{

    @SerializedName("product_code")
    private String productCode;

    @SerializedName("product_name")
    private String productName;

    @SerializedName("note")
    private String productNote;

    private int price;

    public BillerItem(String code, String name, int price) {
        this.productCode = code;
        this.productName = name;
        this.price = price;
    }

    public String getProductCode() {
        return this.productCode;
    }

    public String getProductName() {
        return this.productName;
    }

    public int getPrice() {
        return this.price;
    }

    public String getProductNote() {
        // Returns a single space instead of null when no note is set, which is always the case
        // after unparcelling because the note is not written to the parcel.
        return this.productNote != null ? this.productNote : " ";
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * transient keeps Gson from serializing the view, and it is not parcelled either, so a copy
     * made from a Parcel has no layout and its setEnabled and setSelected do nothing.
     */
    private transient View layout;

    public View getLayout() {
        return layout;
    }

    public void setLayout(View layout) {
        this.layout = layout;
    }

    /**
     * Same background toggle as setSelected; both do nothing until setLayout has supplied a view.
     */
    public void setEnabled(boolean enabled) {
        if (layout != null) {
            if (enabled)
                layout.setBackgroundResource(R.drawable.beranda_list_item_border_selected);
            else
                layout.setBackgroundResource(R.drawable.beranda_list_item_border);
        }
    }

    public void setSelected(boolean selected) {
        if(layout != null) {
            if(selected) {
                layout.setBackgroundResource(R.drawable.beranda_list_item_border_selected);
            } else {
                layout.setBackgroundResource(R.drawable.beranda_list_item_border);
            }
        }
    }




    /**
     * Reads the fields in the exact order writeToParcel writes them: code, then name, then price.
     * Changing one order without the other scrambles the values.
     */
    protected BillerItem(Parcel in) {
        productCode = in.readString();
        productName = in.readString();
        price = in.readInt();
    }

    public static final Creator<BillerItem> CREATOR = new Creator<BillerItem>() {
        @Override
        public BillerItem createFromParcel(Parcel in) {
            return new BillerItem(in);
        }

        @Override
        public BillerItem[] newArray(int size) {
            return new BillerItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productCode);
        dest.writeString(productName);
        dest.writeInt(price);
    }
}
