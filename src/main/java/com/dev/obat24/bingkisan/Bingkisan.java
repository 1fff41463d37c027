/*
 * Holds one gift package parsed from JSON with Gson and passed between screens as a Parcelable.
 * Nullable boxed fields are written with writeValue so null survives the round trip. The parcel
 * constructor reads the fields back in exactly the order writeToParcel writes them.
 */
package com.dev.obat24.bingkisan;

import android.os.Parcel;
import android.os.Parcelable;

import com.dev.obat24.product.objects.Product;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Bingkisan implements Parcelable {

    @SerializedName(value = "id")
    private Integer ID;
    private String name;
    private String image;
    private Double price;
    @SerializedName(value = "max_qty")
    private Integer maxQty;
    @SerializedName(value = "satuan_bingkisan")
    private String satuanBingkisan;
    /**
     * Has no SerializedName, so its JSON key is the field name as the configured Gson formatter
     * maps it.
     */
    private List<Product> isiBingkisan;

    /**
     * satuanBingkisan is not a parameter, so objects built here keep it null until
     * setSatuanBingkisan is called.
     */
    public Bingkisan(Integer ID, String name, String image, Double price, Integer maxQty, List<Product> isiBingkisan) {
        this.ID = ID;
        this.name = name;
        this.image = image;
        this.price = price;
        this.maxQty = maxQty;
        this.isiBingkisan = isiBingkisan;
    }

    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(Integer maxQty) {
        this.maxQty = maxQty;
    }

    public String getSatuanBingkisan() {
        return satuanBingkisan;
    }

    public void setSatuanBingkisan(String satuanBingkisan) {
        this.satuanBingkisan = satuanBingkisan;
    }

    public List<Product> getIsiBingkisan() {
        return isiBingkisan;
    }

    public void setIsiBingkisan(List<Product> isiBingkisan) {
        this.isiBingkisan = isiBingkisan;
    }

    /**
     * A null maxQty counts as in stock; only an explicit 0 marks the package as out of stock.
     */
    public boolean isOutOfStock() {
        return maxQty != null && maxQty == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Bingkisan(Parcel) constructor exactly; reordering or
        // adding a field in one place only shifts every later read.
        dest.writeValue(this.ID);
        dest.writeString(this.name);
        dest.writeString(this.image);
        dest.writeString(this.satuanBingkisan);
        dest.writeValue(this.price);
        dest.writeValue(this.maxQty);
        dest.writeList(this.isiBingkisan);
    }

    protected Bingkisan(Parcel in) {
        this.ID = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
        this.image = in.readString();
        this.satuanBingkisan = in.readString();
        this.price = (Double) in.readValue(Double.class.getClassLoader());
        this.maxQty = (Integer) in.readValue(Integer.class.getClassLoader());
        // The list is rebuilt as an ArrayList, with Product's class loader used to recreate each
        // element.
        this.isiBingkisan = in.readArrayList(Product.class.getClassLoader());
    }

    /**
     * Used by Android to recreate instances from a parcel, for example the extra sent to the
     * detail screen.
     */
    public static final Parcelable.Creator<Bingkisan> CREATOR = new Parcelable.Creator<Bingkisan>() {
        @Override
        public Bingkisan createFromParcel(Parcel source) {
            return new Bingkisan(source);
        }

        @Override
        public Bingkisan[] newArray(int size) {
            return new Bingkisan[size];
        }
    };
}
