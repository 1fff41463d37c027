package com.dev.obat24.account.login;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One account registered under a phone number, as listed in "users" of checkPhoneNumber. It is
 * passed to PhoneAuthActivity, where the user picks the account to log in to.
 */
public class UserList implements Parcelable {

    @SerializedName("user_id")
    private int id;
    private String username;
    private String name;
    @SerializedName("last_name")
    private String lastName;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    /**
     * First and last name joined by a space; a missing part is left out.
     */
    public String getFullName() {
        String fullName = name != null ? name : "";
        if (lastName != null && !lastName.isEmpty()) fullName = (fullName + " " + lastName).trim();
        return fullName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match UserList(Parcel).
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(name);
        dest.writeString(lastName);
    }

    protected UserList(Parcel in) {
        id = in.readInt();
        username = in.readString();
        name = in.readString();
        lastName = in.readString();
    }

    public static final Creator<UserList> CREATOR = new Creator<UserList>() {
        @Override
        public UserList createFromParcel(Parcel in) {
            return new UserList(in);
        }

        @Override
        public UserList[] newArray(int size) {
            return new UserList[size];
        }
    };
}
