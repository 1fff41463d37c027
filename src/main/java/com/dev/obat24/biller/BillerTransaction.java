/*
 * Holds one history row, parsed by Gson from the biller history response and passed between
 * screens as a Parcelable. Only its status can change after creation, set when the detail screen
 * reports an update.
 */
package com.dev.obat24.biller;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BillerTransaction implements Parcelable {

    public static final Creator<BillerTransaction> CREATOR = new Creator<BillerTransaction>() {
        @Override
        public BillerTransaction createFromParcel(Parcel in) {
            return new BillerTransaction(in);
        }

        @Override
        public BillerTransaction[] newArray(int size) {
            return new BillerTransaction[size];
        }
    };

    /**
     * SerializedName maps the snake_case JSON keys onto these fields; the fields below without the
     * annotation rely on JSON keys with the same names.
     */
    @SerializedName("order_code")
    private String orderCode;

    @SerializedName("customer_number")
    private String customerNumber;

    @SerializedName("payment_method")
    private String paymentMethod;

    @SerializedName("product_code")
    private String productCode;

    @SerializedName("product_name")
    private String productName;

    @SerializedName("product_note")
    private String productNote;

    @SerializedName("total_price")
    private int totalPrice;

    private String date;
    private String status;
    private String category;
    private String operator;
    private int price;

    public String getOrderCode() {
        return orderCode;
    }

    public String getDate() {
        return date;
    }

    public String getCategory() {
        return category;
    }

    public String getOperator() {
        return operator;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductNote() {
        return productNote;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * price and totalPrice are separate values from the response; the history list shows
     * totalPrice.
     */
    public int getPrice() {
        return price;
    }

    public int getTotalPrice() {
        return totalPrice;
    }

    public String getStatus() {
        return status;
    }

    /**
     * BillerMainActivity calls this with the status returned from the detail screen, then
     * refreshes the list adapter.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Reads in the order writeToParcel writes, which differs from the declaration order; a new
     * field must go in at the same spot in both methods, or every later field shifts.
     */
    protected BillerTransaction(Parcel in) {
        orderCode = in.readString();
        date = in.readString();
        category = in.readString();
        operator = in.readString();
        productCode = in.readString();
        productName = in.readString();
        productNote = in.readString();
        customerNumber = in.readString();
        paymentMethod = in.readString();
        price = in.readInt();
        totalPrice = in.readInt();
        status = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(orderCode);
        dest.writeString(date);
        dest.writeString(category);
        dest.writeString(operator);
        dest.writeString(productCode);
        dest.writeString(productName);
        dest.writeString(productNote);
        dest.writeString(customerNumber);
        dest.writeString(paymentMethod);
        dest.writeInt(price);
        dest.writeInt(totalPrice);
        dest.writeString(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
