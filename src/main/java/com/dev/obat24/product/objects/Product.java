/*
 * Holds one catalog product as Gson fills it from API JSON, with @SerializedName mapping
 * snake_case keys onto fields, and carries a small subset of it between Android components as a
 * Parcelable. Most getters return fields as they are, but several derive values: the package text
 * is built from unit quantities when kemasan is blank, quantity limits fall back to AppUtils
 * defaults, integer flags become booleans, and the type id selects a drawable. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.dev.obat24.product.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.dev.obat24.R;
import com.dev.obat24.tools.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Product implements Parcelable {

    @SerializedName("id")
    private Integer ID;

    private String name;
    private String image;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("image_url_large")
    private String imageUrlLarge;

    private Double price;
    private boolean promo;

    /**
     * Kept as an integer; showPromoLabel treats only 1 as true, and null or any other number as
     * false. isPenawaranTerbaik reads penawaranTerbaik the same way.
     */
    @SerializedName("label_promo")
    private Integer promoLabel;

    @SerializedName("penawaran_terbaik")
    private Integer penawaranTerbaik;

    @SerializedName("product_terlaris")
    private Integer productTerlaris;

    @SerializedName("old_price")
    private Double priceOld;

    @SerializedName("max_qty")
    private Integer maxQty;

    @SerializedName("multiply_qty")
    private Integer multiplyQty;

    private String satuan;
    private String description;
    private String composition;
    private String indication;
    private String dosage;
    private String serve;
    private String factory;
    private String storage;
    private String attention;

    @SerializedName("side_effect")
    private String sideEffect;

    /**
     * Public, unlike the other fields. Together with midQty and the two unit names, it feeds the
     * fallback text in getKemasan.
     */
    @SerializedName("sell_qty")
    public Integer sellQty;

    @SerializedName("mid_qty")
    private Integer midQty;

    @SerializedName("sell_unit_name")
    private String sellUnitName;

    @SerializedName("mid_unit_name")
    private String midUnitName;

    private String kemasan;

    @SerializedName("jenis_obat")
    private String jenisObat;

    @SerializedName("product_type_id")
    private String productTypeId;

    private String tag;
    private Boolean active;

    @SerializedName("need_resep_note")
    private String needResepNote;

    private Boolean resep = false; //1 jika produk membutuhkan resep dokter

    private Boolean request = false;

    private Boolean packet = false; //1 jika produk merupakan produk bingkisan

    @SerializedName("isi_bingkisan_qty")
    private Integer isiBingkisanQty;

    @SerializedName("is_ads")
    private Boolean isAds;

    /* Related products segment */
    private Related related; //untuk dapatkan produk terkait dengan atribut ini

    public Product() { }

    /**
     * Reads fields in exactly the order writeToParcel writes them: ID, name, image, price, maxQty,
     * satuan, isiBingkisanQty. Every other field keeps its default after a Parcel round trip, so
     * tag, active and related are null, and resep, request and packet are false.
     */
    public Product(Parcel p) {
        this.ID = p.readInt();
        this.name = p.readString();
        this.image = p.readString();
        this.price = p.readDouble();
        // A null maxQty arrives here as 0, which getMaxQty still replaces with the default.
        this.maxQty = p.readInt();
        String satuan = p.readString();
        // writeToParcel turns a null satuan into an empty string, so an empty value read back is
        // left as null.
        if(satuan != null && !satuan.isEmpty()) this.satuan = satuan;
        int isiBingkisanQty = p.readInt();
        // -1 is the value writeToParcel writes for a null isiBingkisanQty, so any negative value
        // leaves the field null.
        if(isiBingkisanQty >= 0) this.isiBingkisanQty = isiBingkisanQty;
    }

    public Integer getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getImage() {
        return image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageUrlLarge() {
        return imageUrlLarge;
    }

    public Double getPrice() {
        return price;
    }

    public boolean isPromo() {
        return promo;
    }

    public boolean showPromoLabel() {
        return promoLabel != null && promoLabel == 1;
    }

    public boolean isPenawaranTerbaik() {
        return penawaranTerbaik != null && penawaranTerbaik == 1;
    }

    public Double getPriceOld() {
        return priceOld;
    }

    public String getSatuan() {
        return satuan;
    }

    public String getDescription() {
        return description;
    }

    public String getComposition() {
        return composition;
    }

    public String getIndication() {
        return indication;
    }

    public String getDosage() {
        return dosage;
    }

    public String getServe() {
        return serve;
    }

    public String getFactory() {
        return factory;
    }

    public String getStorage() {
        return storage;
    }

    public String getAttention() {
        return attention;
    }

    public String getSideEffect() {
        return sideEffect;
    }

    public String getKemasan() {
        // Uses kemasan when it is non-empty. Otherwise it builds the text with integer division:
        // sellQty 10, midQty 5, sellUnitName Strip and midUnitName Box give "2 Strip/ Box", while
        // sellQty 3 with midQty 10 keeps the 3. The second unit is dropped when midUnitName is
        // null or equals sellUnitName, and "" is returned when sellQty, midQty or sellUnitName is
        // null.
        if(kemasan != null && !kemasan.isEmpty()) {
            return kemasan;
        } else if(sellQty != null && midQty != null && sellUnitName != null) {
            return (sellQty < midQty ? sellQty : (sellQty / midQty)) + " " + sellUnitName +
                    (midUnitName == null || sellUnitName.equals(midUnitName) ? "" : ("/ " + midUnitName));
        } else return "";
    }

    public String getJenisObat() {
        return jenisObat == null || jenisObat.isEmpty() ? "" : jenisObat;
    }

    public Integer getMaxQty() {
        // A null, zero or negative maxQty falls back to AppUtils.MAXIMUM_BUY.
        return maxQty == null || maxQty <= 0 ? AppUtils.MAXIMUM_BUY : maxQty;
    }

    public Integer getMultiplyQty() {
        // Null and any value of 1 or below become AppUtils.STEP_BUY, so only values of 2 or more
        // come from the API.
        return multiplyQty == null || multiplyQty <= 1 ? AppUtils.STEP_BUY : multiplyQty;
    }

    public Boolean getResep() {
        return resep;
    }

    public Boolean getRequest() {
        return request;
    }

    public Boolean getPacket() {
        return packet;
    }

    public Integer getIsiBingkisanQty() {
        return isiBingkisanQty;
    }

    public Boolean isOutOfStock() {
        // A price of exactly 0 or an inactive flag counts as out of stock.
        return price == 0d || !active;
    }

    public String getNeedResepNote() {
        return needResepNote;
    }

    public String getProductTypeId() {
        return productTypeId;
    }

    /**
     * Only ids "1", "2", "3", "5", "6" and "7" have icons. A null id or any other id, such as "4",
     * returns null, so callers must check before using the resource.
     */
    public Integer getLogoProductTypeResource() {
        Integer logoProductType = null;
        if(productTypeId != null) {
            switch (productTypeId) {
                case "1":
                    logoProductType = R.drawable.obat_bebas;
                    break;
                case "2":
                    logoProductType = R.drawable.obat_bebas_terbatas;
                    break;
                case "3":
                    logoProductType = R.drawable.obat_keras;
                    break;
                case "5":
                    logoProductType = R.drawable.obat_jamu;
                    break;
                case "6":
                    logoProductType = R.drawable.obat_herbal;
                    break;
                case "7":
                    logoProductType = R.drawable.obat_fitofarmaka;
                    break;
            }
        }
        return logoProductType;
    }

    public Related getRelated() {
        return related;
    }

    /**
     * A missing is_ads value counts as false.
     */
    public Boolean isAds() { return isAds != null && isAds; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // ID and price are unboxed, so each must be non-null before parceling. A null maxQty is
        // written as 0.
        dest.writeInt(ID);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeDouble(price);
        dest.writeInt(maxQty != null ? maxQty : 0);
        if(this.getSatuan() != null) {
            dest.writeString(this.getSatuan());
        } else {
            dest.writeString("");
        }
        if(isiBingkisanQty != null) {
            dest.writeInt(isiBingkisanQty);
        } else {
            dest.writeInt(-1);
        }
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel parcel) {
            return new Product(parcel);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Non-static inner class wrapping the related products list. Gson fills data, and it stays
     * null when the JSON has no such list.
     */
    public class Related {
        List<Product> data;

        public List<Product> getData() {
            return data;
        }
    }
}
