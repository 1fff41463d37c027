package com.dev.obat24.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The user as the login and profile answers describe it, stored locally through
 * SQLiteDatabaseHelper.setLogin. Gson reads it by the JSON names below; the password is never read
 * from JSON (transient) and is set by the screens that know it. The address fields come only from
 * the profile answer: the account table does not hold them, so a stored account has none.
 */
public class Account implements Parcelable {

    /**
     * The birth date travels as "yyyy-MM-dd", the form of the answers' birth_date.
     */
    private static final String BIRTH_DATE_FORMAT = "yyyy-MM-dd";

    @SerializedName("user_id")
    private int ID;
    private String username;
    private transient String password;
    private String name;
    @SerializedName("last_name")
    private String lastName;
    private String gender;
    private String prefix;
    @SerializedName("mobile_phone")
    private String mobilePhone;
    @SerializedName("mobile_phone_verified")
    private boolean mobilePhoneVerified;
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("birth_date")
    private String birthDate;

    @SerializedName("country_id")
    private String countryId;
    @SerializedName("province_id")
    private String provinceId;
    @SerializedName("city_id")
    private String cityId;
    @SerializedName("district_id")
    private String districtId;
    private String village;
    @SerializedName("address")
    private String addressNote;
    @SerializedName("zip_code")
    private String zipCode;
    private double latitude;
    private double longitude;

    public Account() {
    }

    protected Account(Parcel in) {
        // Same order as writeToParcel.
        ID = in.readInt();
        username = in.readString();
        password = in.readString();
        name = in.readString();
        lastName = in.readString();
        gender = in.readString();
        prefix = in.readString();
        mobilePhone = in.readString();
        mobilePhoneVerified = in.readByte() != 0;
        referralCode = in.readString();
        birthDate = in.readString();
        countryId = in.readString();
        provinceId = in.readString();
        cityId = in.readString();
        districtId = in.readString();
        village = in.readString();
        addressNote = in.readString();
        zipCode = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The password as the user typed it, for the calls that send it.
     */
    public String getPasswordDecrypted() {
        return password;
    }

    /**
     * The password in the encoded form the payment web gateways take in their key: Base64 of its
     * UTF-8 bytes, without line breaks. Null when no password is set.
     */
    public String getPasswordEncrypted() {
        if (password == null) return null;
        return Base64.encodeToString(password.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The first name as stored; may be null.
     */
    public String getName() {
        return name;
    }

    /**
     * The first name, "" when there is none, for texts that trim or replace with it.
     */
    public String getNameOnly() {
        return name != null ? name : "";
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName != null ? lastName : "";
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name joined by a space, missing parts left out: "Budi" and "Santoso" give
     * "Budi Santoso", "Budi" alone gives "Budi", neither gives "".
     */
    public String getFullName() {
        return (getNameOnly() + " " + getLastName()).trim();
    }

    /**
     * "male" or "female" as the server writes it; "" when unknown, never null.
     */
    public String getGender() {
        return gender != null ? gender : "";
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * The gender the prefix implies: "Bp" and "Sdr" give "male", "Ibu" and "Sdri" give "female"
     * (the prefixes the checkout derives from age and gender). Any other prefix falls back to
     * getGender().
     */
    public String getGenderFromPrefix() {
        String value = getPrefix().trim();
        if (value.equalsIgnoreCase("Bp") || value.equalsIgnoreCase("Sdr")) {
            return "male";
        } else if (value.equalsIgnoreCase("Ibu") || value.equalsIgnoreCase("Sdri")) {
            return "female";
        }
        return getGender();
    }

    public String getPrefix() {
        return prefix != null ? prefix : "";
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getMobilePhone() {
        return mobilePhone != null ? mobilePhone : "";
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public boolean getMobilePhoneVerified() {
        return mobilePhoneVerified;
    }

    public void setMobilePhoneVerified(boolean mobilePhoneVerified) {
        this.mobilePhoneVerified = mobilePhoneVerified;
    }

    /**
     * "" when the user has no referral code yet, never null.
     */
    public String getReferralCode() {
        return referralCode != null ? referralCode : "";
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * Null when no birth date is set or it can't be read as yyyy-MM-dd.
     */
    public Date getBirthDate() {
        if (birthDate == null || birthDate.isEmpty()) return null;
        try {
            return new SimpleDateFormat(BIRTH_DATE_FORMAT, Locale.US).parse(birthDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The birth date as a Calendar, null when there is none.
     */
    public Calendar getBirthDateAsCalendar() {
        Date date = getBirthDate();
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate != null ? new SimpleDateFormat(BIRTH_DATE_FORMAT, Locale.US).format(birthDate) : null;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeInt(ID);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(name);
        dest.writeString(lastName);
        dest.writeString(gender);
        dest.writeString(prefix);
        dest.writeString(mobilePhone);
        dest.writeByte((byte) (mobilePhoneVerified ? 1 : 0));
        dest.writeString(referralCode);
        dest.writeString(birthDate);
        dest.writeString(countryId);
        dest.writeString(provinceId);
        dest.writeString(cityId);
        dest.writeString(districtId);
        dest.writeString(village);
        dest.writeString(addressNote);
        dest.writeString(zipCode);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
