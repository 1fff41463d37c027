/*
 * Models one delivery address chosen at checkout: receiver name, prefix and phone, region ids,
 * village, free-text note, zip code and coordinates. Gson fills it from JSON through the
 * serialized-name keys, and Android moves it between components with Parcelable, whose constructor
 * and writeToParcel must use the same field order. Callers read it through getters; only the
 * receiver fields, village and the isOther flag can change after construction. The readable
 * address text is not stored: it is built on demand from the region ids by AppUtils.
 */
package com.dev.obat24.transaction.checkout.address;

import android.os.Parcel;
import android.os.Parcelable;

import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.AppUtils;
import com.google.gson.annotations.SerializedName;

public class CheckoutAddress implements Parcelable {

    /**
     * Only the first constructor sets this, so an address built with the id-less constructor keeps
     * the int default 0.
     */
    private int id;
    private String prefix;
    private String name;
    /**
     * Gson maps the snake_case JSON keys onto these camelCase fields; fields without an annotation
     * use their own name as the key.
     */
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("mobile_phone")
    private String mobilePhone;
    @SerializedName("country_id")
    private String countryId;
    @SerializedName("province_id")
    private String provinceId;
    @SerializedName("city_id")
    private String cityId;
    @SerializedName("district_id")
    private String districtId;
    private String village;
    /**
     * The JSON key "address" lands in addressNote, so the free-text note is what the server calls
     * the address.
     */
    @SerializedName("address")
    private String addressNote;
    @SerializedName("zip_code")
    private String zipCode;
    private double latitude;
    private double longitude;

    /**
     * The initializer matters only when neither constructor runs, as when Gson fills the object;
     * both constructors overwrite it.
     */
    private boolean isOther = false;

    public CheckoutAddress(int id, String prefix, String name, String lastName, String mobilePhone, String countryId, String provinceId,
                           String cityId, String districtId, String village, String addressNote, String zipCode,
                           double latitude, double longitude, boolean isOther) {
        this.id = id;
        this.prefix = prefix;
        this.name = name;
        this.lastName = lastName;
        this.mobilePhone = mobilePhone;
        this.countryId = countryId;
        this.provinceId = provinceId;
        this.cityId = cityId;
        this.districtId = districtId;
        this.village = village;
        this.addressNote = addressNote;
        this.zipCode = zipCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isOther = isOther;
    }

    /**
     * Same as the full constructor but without an id, so id stays 0.
     */
    public CheckoutAddress(String prefix, String name, String lastName, String mobilePhone, String countryId, String provinceId,
                           String cityId, String districtId, String village, String addressNote,
                           String zipCode, double latitude, double longitude, boolean isOther) {
        this.prefix = prefix;
        this.name = name;
        this.lastName = lastName;
        this.mobilePhone = mobilePhone;
        this.countryId = countryId;
        this.provinceId = provinceId;
        this.cityId = cityId;
        this.districtId = districtId;
        this.village = village;
        this.addressNote = addressNote;
        this.zipCode = zipCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isOther = isOther;
    }

    /**
     * Replaces only the receiver identity; the location fields and id stay as they were.
     */
    public void setReceiverData(String prefix, String name, String lastName, String mobilePhone) {
        this.prefix = prefix;
        this.name = name;
        this.lastName = lastName;
        this.mobilePhone = mobilePhone;
    }

    /* ----- parcel method ----- */
    protected CheckoutAddress(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. Adding or moving a field
        // on one side without the other shifts every later read.
        id = in.readInt();
        prefix = in.readString();
        name = in.readString();
        lastName = in.readString();
        mobilePhone = in.readString();
        countryId = in.readString();
        provinceId = in.readString();
        cityId = in.readString();
        districtId = in.readString();
        village = in.readString();
        addressNote = in.readString();
        zipCode = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // Parcel has no boolean call here, so the flag travels as a byte: 1 for true and 0 for
        // false, and any nonzero byte reads back as true.
        isOther = in.readByte() != 0;
    }

    public static final Creator<CheckoutAddress> CREATOR = new Creator<CheckoutAddress>() {
        @Override
        public CheckoutAddress createFromParcel(Parcel in) {
            return new CheckoutAddress(in);
        }

        @Override
        public CheckoutAddress[] newArray(int size) {
            return new CheckoutAddress[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(prefix);
        dest.writeString(name);
        dest.writeString(lastName);
        dest.writeString(mobilePhone);
        dest.writeString(countryId);
        dest.writeString(provinceId);
        dest.writeString(cityId);
        dest.writeString(districtId);
        dest.writeString(village);
        dest.writeString(addressNote);
        dest.writeString(zipCode);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // Must stay the last write to match the last read in the Parcel constructor.
        dest.writeByte((byte) (isOther ? 1 : 0));
    }

    /* getter methods */
    public int getId() {
        return id;
    }

    public String getName() {
        // String concatenation turns a null part into the text "null". For example, name "Ana"
        // with lastName null gives "Ana null".
        return name + " " + lastName;
    }

    public String getNameWithPrefix() {
        // Joins three parts with single spaces, so a null prefix also shows as "null", e.g. "null
        // Ana Putri".
        return prefix + " " + name + " " + lastName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getAddressString(BaseActivity activity) {
        // Delegates formatting to AppUtils with the stored region ids, village and note. The
        // activity is passed along to that helper on each call.
        return AppUtils.getInstance().displayAddress(activity, countryId, provinceId, cityId, districtId, village, addressNote);
    }

    public String getCountryId() {
        return countryId;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public String getCityId() {
        return cityId;
    }

    public String getDistrictId() {
        return districtId;
    }

    public String getVillage() {
        return village;
    }

    public void setVillage(String village) {
        this.village = village;
    }

    public String getAddressNote() {
        return addressNote;
    }

    public String getZipCode() {
        return zipCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isOther() {
        return isOther;
    }

    public void setIsOther(boolean isOther) {
        this.isOther = isOther;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Returns the first name alone, unlike getName, which appends lastName.
     */
    public String getNameOnly() {
        return name;
    }
}
