/*
 * Holds one Medi-call order as Gson reads it from the API and carries it between screens through a
 * Parcel. Gson fills the public fields by their @SerializedName keys. writeToParcel and the Parcel
 * constructor write and read the fields in one fixed order, and CREATOR is what Android calls to
 * rebuild the object on the receiving side.
 */
package com.dev.obat24.medicall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One Medi-call order, as listed in "orders" of getAllMedicallData and getMedicallData. It is
 * passed from MedicallListActivity to MedicallDetailActivity as a Parcelable. Fees are boxed, so a
 * fee the answer leaves out stays null and its row stays hidden.
 */
public class MedicallOrder implements Parcelable {

    @SerializedName("medicall_transaction_id")
    public String medicallTransactionId;
    @SerializedName("order_status")
    public String orderStatus;
    @SerializedName("status_text")
    public String statusText;

    @SerializedName("doctor_name")
    public String doctorName;
    @SerializedName("doctor_image_url")
    public String doctorImageUrl;
    @SerializedName("doctor_idi_no")
    public String doctorIdiNo;
    @SerializedName("doctor_qualification")
    public String doctorQualification;

    @SerializedName("basic_fee")
    public Double basicFee;
    @SerializedName("basic_fee_disc")
    public Double basicFeeDisc;
    @SerializedName("distance_fee")
    public Double distanceFee;
    @SerializedName("distance_fee_disc")
    public Double distanceFeeDisc;
    @SerializedName("procedure_fee")
    public Double procedureFee;
    @SerializedName("procedure_fee_disc")
    public Double procedureFeeDisc;
    public Double medication;
    public Double lab;
    @SerializedName("total_fee")
    public Double totalFee;
    @SerializedName("total_delivery")
    public Double totalDelivery;

    @SerializedName("verification_code")
    public String verificationCode;
    /**
     * Primitive, so a key missing from the answer leaves it false.
     */
    @SerializedName("allow_confirm")
    public boolean allowConfirm;
    @SerializedName("allow_cancel")
    public boolean allowCancel;

    /**
     * HTML fragments shown in the detail popup.
     */
    @SerializedName("medication_detail")
    public String medicationDetail;
    @SerializedName("procedure_detail")
    public String procedureDetail;

    @Override
    public int describeContents() {
        // 0, since the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match MedicallOrder(Parcel). writeValue keeps a null fee null.
        dest.writeString(medicallTransactionId);
        dest.writeString(orderStatus);
        dest.writeString(statusText);
        dest.writeString(doctorName);
        dest.writeString(doctorImageUrl);
        dest.writeString(doctorIdiNo);
        dest.writeString(doctorQualification);
        dest.writeValue(basicFee);
        dest.writeValue(basicFeeDisc);
        dest.writeValue(distanceFee);
        dest.writeValue(distanceFeeDisc);
        dest.writeValue(procedureFee);
        dest.writeValue(procedureFeeDisc);
        dest.writeValue(medication);
        dest.writeValue(lab);
        dest.writeValue(totalFee);
        dest.writeValue(totalDelivery);
        dest.writeString(verificationCode);
        // Each boolean goes as one byte, 1 for true and 0 for false; the constructor reads any
        // non-zero byte as true.
        dest.writeByte((byte) (allowConfirm ? 1 : 0));
        dest.writeByte((byte) (allowCancel ? 1 : 0));
        dest.writeString(medicationDetail);
        dest.writeString(procedureDetail);
    }

    protected MedicallOrder(Parcel in) {
        // readValue needs a class loader to rebuild the boxed values, and Double's loader serves
        // all ten fees.
        ClassLoader loader = Double.class.getClassLoader();
        medicallTransactionId = in.readString();
        orderStatus = in.readString();
        statusText = in.readString();
        doctorName = in.readString();
        doctorImageUrl = in.readString();
        doctorIdiNo = in.readString();
        doctorQualification = in.readString();
        basicFee = (Double) in.readValue(loader);
        basicFeeDisc = (Double) in.readValue(loader);
        distanceFee = (Double) in.readValue(loader);
        distanceFeeDisc = (Double) in.readValue(loader);
        procedureFee = (Double) in.readValue(loader);
        procedureFeeDisc = (Double) in.readValue(loader);
        medication = (Double) in.readValue(loader);
        lab = (Double) in.readValue(loader);
        totalFee = (Double) in.readValue(loader);
        totalDelivery = (Double) in.readValue(loader);
        verificationCode = in.readString();
        allowConfirm = in.readByte() != 0;
        allowCancel = in.readByte() != 0;
        medicationDetail = in.readString();
        procedureDetail = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR. Intent extras use it to rebuild the order in the
     * receiving activity.
     */
    public static final Creator<MedicallOrder> CREATOR = new Creator<MedicallOrder>() {
        @Override
        public MedicallOrder createFromParcel(Parcel in) {
            return new MedicallOrder(in);
        }

        @Override
        public MedicallOrder[] newArray(int size) {
            // Returns an array of the given size with every slot null, for a Parcel that reads
            // arrays of orders.
            return new MedicallOrder[size];
        }
    };
}
