/*
 * Holds one order awaiting a service rating: order code, outlet, date string, total, shipping
 * method, ordered products and a raw additionalData string. Gson fills it from JSON using the
 * @SerializedName keys, and it travels between the rating screens as a Parcelable. writeToParcel
 * and the Parcel constructor must keep the same field order, or each later field is read into the
 * wrong slot.
 */
package com.dev.obat24.rate;

import android.os.Parcel;
import android.os.Parcelable;

import com.dev.obat24.product.objects.Product;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Nps implements Parcelable {

    @SerializedName("order_code")
    private String orderCode;
    @SerializedName("outlet_name")
    private String outletName;
    private String tanggal;
    private Double total;
    @SerializedName("shipping_method")
    public String shippingMethod;

    @SerializedName("product_list")
    public List<Product> productList;

    /**
     * Kept as a raw JSON string; NpsConfirmationActivity parses it into AdditionalData with Gson
     * only when the customer confirms receipt.
     */
    public String additionalData;

    /**
     * Target type for parsing additionalData; any field missing from the JSON stays null, so
     * readers check each one for null.
     */
    public static class AdditionalData {
        public Boolean hasRatedOnStore;
        public String sharePrefix;
        public String shareSuffix;
        public String shareOptions;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getOutletName() {
        return outletName;
    }

    public void setOutletName(String outletName) {
        this.outletName = outletName;
    }

    public String getTanggal() {
        return tanggal;
    }

    public void setTanggal(String tanggal) {
        this.tanggal = tanggal;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    /**
     * Leaves productList and additionalData null, so NpsConfirmationActivity finishes at once if
     * handed an Nps built here.
     */
    public Nps(String orderCode, String outletName, String tanggal, Double total, String shippingMethod) {
        this.orderCode = orderCode;
        this.outletName = outletName;
        this.tanggal = tanggal;
        this.total = total;
        this.shippingMethod = shippingMethod;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.orderCode);
        dest.writeString(this.outletName);
        dest.writeString(this.shippingMethod);
        dest.writeString(this.tanggal);
        // writeValue rather than writeDouble lets a null total survive the round trip; readValue
        // in the Parcel constructor restores it as null.
        dest.writeValue(this.total);
        dest.writeTypedList(this.productList);
        dest.writeString(this.additionalData);
    }

    protected Nps(Parcel in) {
        this.orderCode = in.readString();
        this.outletName = in.readString();
        this.shippingMethod = in.readString();
        this.tanggal = in.readString();
        this.total = (Double) in.readValue(Double.class.getClassLoader());
        // Needs Product to expose a CREATOR; a null list written by writeTypedList comes back as
        // null.
        this.productList = in.createTypedArrayList(Product.CREATOR);
        this.additionalData = in.readString();
    }

    public static final Parcelable.Creator<Nps> CREATOR = new Parcelable.Creator<Nps>() {
        @Override
        public Nps createFromParcel(Parcel source) {
            return new Nps(source);
        }

        @Override
        public Nps[] newArray(int size) {
            return new Nps[size];
        }
    };
}
