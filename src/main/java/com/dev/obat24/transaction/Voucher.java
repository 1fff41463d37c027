/*
 * Holds a voucher code with its status, type and amount. It is filled by Gson or the setters and
 * passed between components as a Parcel. The isOk checks compare the status with "oke" ignoring
 * case, then may also check the type with a case-sensitive match and require a non-negative
 * amount.
 */
package com.dev.obat24.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Voucher implements Parcelable {

    /**
     * Expected jenis values; isOkAndJenis compares them with equals, so the case must match
     * exactly.
     */
    public static final String VOUCHER_JENIS_BASE = "voucher";
    public static final String VOUCHER_JENIS_ONGKIR = "ongkir";
    /**
     * The stored status is lowercased before the comparison, so "OKE" and "Oke" both pass, while
     * "not oke" never does.
     */
    public static final String VOUCHER_STATUS_OK = "oke";
    public static final String VOUCHER_STATUS_NOT_OK = "not oke";

    private String kode, status, jenis;
    private double biaya;
    /**
     * A Double rather than a double so that a missing sisa_potongan_voucher stays null.
     */
    @SerializedName("sisa_potongan_voucher")
    private Double sisaPotonganVoucher = null;


    public void setKode(String kode) {
        this.kode = kode;
    }

    public String getKode() {
        return kode;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getJenis() {
        return jenis;
    }

    public void setJenis(String jenis) {
        this.jenis = jenis;
    }

    public double getBiaya() {
        return biaya;
    }

    public void setBiaya(double biaya) {
        this.biaya = biaya;
    }

    public Double getSisaPotonganVoucher() {
        return this.sisaPotonganVoucher;
    }

    public boolean isOk() {
        return this.status != null && this.status.toLowerCase().equals(VOUCHER_STATUS_OK);
    }

    public boolean isOkAndJenis(String jenis) {
        return this.status != null && this.status.toLowerCase().equals(VOUCHER_STATUS_OK) && this.jenis != null && this.jenis.equals(jenis);
    }

    /**
     * A biaya of 0 still passes; only a negative amount fails.
     */
    public boolean isOkAndJenisAndValid(String jenis) {
        return this.status != null && this.status.toLowerCase().equals(VOUCHER_STATUS_OK) && this.jenis != null && this.jenis.equals(jenis) && this.biaya >= 0;
    }


    public Voucher() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor. writeValue carries the nullable Double,
     * including null, which writeDouble could not do.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.kode);
        dest.writeString(this.status);
        dest.writeString(this.jenis);
        dest.writeDouble(this.biaya);
        dest.writeValue(this.sisaPotonganVoucher);
    }

    protected Voucher(Parcel in) {
        this.kode = in.readString();
        this.status = in.readString();
        this.jenis = in.readString();
        this.biaya = in.readDouble();
        this.sisaPotonganVoucher = (Double) in.readValue(Double.class.getClassLoader());
    }

    public static final Parcelable.Creator<Voucher> CREATOR = new Parcelable.Creator<Voucher>() {
        @Override
        public Voucher createFromParcel(Parcel source) {
            return new Voucher(source);
        }

        @Override
        public Voucher[] newArray(int size) {
            return new Voucher[size];
        }
    };
}
