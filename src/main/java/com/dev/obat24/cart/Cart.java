/*
 * Models one cart line as a data holder that Gson can fill and that Android can pass between
 * components as a Parcelable. The two public constructors fill the fields directly, and CREATOR
 * rebuilds a Cart through the Parcel constructor. writeToParcel writes a subset of the fields in
 * the exact order that constructor reads them back. The getters for maximum and step quantity
 * replace missing or out-of-range values with app-wide defaults from AppUtils.
 */
package com.dev.obat24.cart;

import android.os.Parcel;
import android.os.Parcelable;

import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Cart  implements Parcelable {

    public static final Parcelable.Creator<Cart> CREATOR = new Parcelable.Creator<Cart>() {
        @Override
        public Cart createFromParcel(Parcel source) {
            return new Cart(source);
        }

        @Override
        public Cart[] newArray(int size) {
            return new Cart[size];
        }

    };

    /**
     * Gson maps these JSON keys onto the annotated fields; fields without an annotation use their
     * own names.
     */
    @SerializedName("product_id")
    private String productId;
    private String image;
    @SerializedName("name")
    private String productName;
    @SerializedName("product_price")
    private double productPrice;
    @SerializedName("max_qty")
    private Integer productMaxQty;
    @SerializedName("multiply_qty")
    private Integer productMultiplyQty;
    /**
     * Field initializers also run for the Parcel constructor, so resep, satuan and packet start
     * from these defaults before any read.
     */
    private Boolean resep = false;
    @SerializedName("qty")
    private double quantity;
    @SerializedName("price")
    private double subtotal;
    private String satuan = "";
    private Boolean packet = false;

    private List<Product> isiBingkisan;

    @SerializedName("is_bingkisan")
    public boolean isBingkisan = false;

    /**
     * Leaves packet at its false default; only the eleven-argument constructor below sets it.
     */
    public Cart(String productId, String image, String productName, double productPrice, Integer productMaxQty, Integer productMultiplyQty, boolean resep, double quantity, double subtotal, String satuan) {
        this.productId = productId;
        this.image = image;
        this.productName = productName;
        this.productPrice = productPrice;
        this.productMaxQty = productMaxQty;
        this.productMultiplyQty = productMultiplyQty;
        this.resep = resep;
        this.quantity = quantity;
        this.subtotal = subtotal;
        this.satuan = satuan;
    }

    public Cart(String productId, String image, String productName, double productPrice, Integer productMaxQty, Integer productMultiplyQty, boolean resep, double quantity, double subtotal, String satuan, Boolean packet) {
        this.productId = productId;
        this.image = image;
        this.productName = productName;
        this.productPrice = productPrice;
        this.productMaxQty = productMaxQty;
        this.productMultiplyQty = productMultiplyQty;
        this.resep = resep;
        this.quantity = quantity;
        this.subtotal = subtotal;
        this.satuan = satuan;
        this.packet = packet;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, and changing one side without the
     * other shifts every later value. Max quantity, multiply quantity, packet, isiBingkisan and
     * isBingkisan are not carried, so they come back as null or their defaults.
     */
    protected Cart(Parcel in) {
        this.productId = in.readString();
        this.image = in.readString();
        this.productName = in.readString();
        this.productPrice = in.readDouble();
        // resep travels as an int, 1 for true and 0 for false.
        this.resep = in.readInt() == 1;
        this.quantity = in.readDouble();
        this.subtotal = in.readDouble();
        this.satuan = in.readString();
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getImage() {
        return image;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public double getProductPrice() {
        return productPrice;
    }

    /**
     * Falls back to AppUtils.MAXIMUM_BUY when the value is null, zero or negative; e.g. a max_qty
     * of 0 from JSON, or a cart restored from a Parcel, yields MAXIMUM_BUY.
     */
    public Integer getProductMaxQty() {
        if (productMaxQty != null && productMaxQty > 0) return productMaxQty;
        return AppUtils.MAXIMUM_BUY;
    }


    /**
     * Only values above 1 count as a custom step; null, 0 or 1 return AppUtils.STEP_BUY instead.
     */
    public Integer getProductMultiplyQty() {
        if (productMultiplyQty != null && productMultiplyQty > 1) return productMultiplyQty;
        return AppUtils.STEP_BUY;
    }


    public Boolean getResep() {
        return resep;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public String getSatuan() {
        return satuan;
    }
    public Boolean getPacket() {
        return packet;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setSubtotal(double subtotal) {
        this.subtotal = subtotal;
    }

    public void setSatuan(String satuan) {
        this.satuan = satuan;
    }

    public List<Product> getIsiBingkisan() {
        return isiBingkisan;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
        dest.writeString(this.image);
        dest.writeString(this.productName);
        dest.writeDouble(this.productPrice);
        dest.writeInt(this.resep? 1 : 0);
        dest.writeDouble(this.quantity);
        dest.writeDouble(this.subtotal);
        dest.writeString(this.satuan);
    }
}
