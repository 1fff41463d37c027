/*
 * Holds one voucher as Gson reads it from JSON, with @SerializedName mapping snake_case keys onto
 * the fields; the others bind by their own names. One constructor fills the fields for value-based
 * vouchers (nominal or percent) and the other fills those for partner vouchers. Everything is read
 * back through getters only.
 */
package com.dev.obat24.home.voucher;

import com.google.gson.annotations.SerializedName;

public class VoucherList {
    @SerializedName("jenis_voucher")
    private String jenisVoucher;

    @SerializedName("kode_voucher")
    private String kodeVoucher;

    @SerializedName("minimal_transaksi")
    private Integer minimalTransaksi;

    @SerializedName("fix_price")
    private Boolean fixPrice=false;

    /**
     * Defaults to empty rather than null because the adapter calls isEmpty() on it for non-partner
     * vouchers; the partner constructor leaves this default in place.
     */
    private String produk="";

    private Integer nominal;

    /**
     * The adapter treats a non-empty value as a percent voucher and falls back to nominal
     * otherwise, so both value constructors are expected to pass a non-null string here.
     */
    private String persen;

    private String partner;

    @SerializedName("masa_berlaku")
    private String masaBerlaku;

    public VoucherList(String jenisVoucher, String kodeVoucher, Integer minimalTransaksi, Boolean fixPrice, String produk, Integer nominal,String persen, String masaBerlaku) {
        this.jenisVoucher = jenisVoucher;
        this.kodeVoucher = kodeVoucher;
        this.minimalTransaksi = minimalTransaksi;
        this.fixPrice = fixPrice;
        this.produk = produk;
        this.nominal = nominal;
        this.persen=persen;
        this.masaBerlaku = masaBerlaku;
    }

    /**
     * Leaves produk, nominal and persen unset; the adapter's partner branch does not read them.
     */
    public VoucherList(String jenisVoucher, String kodeVoucher, Integer minimalTransaksi, String partner, String masaBerlaku) {
        this.jenisVoucher = jenisVoucher;
        this.kodeVoucher = kodeVoucher;
        this.minimalTransaksi = minimalTransaksi;
        this.partner = partner;
        this.masaBerlaku = masaBerlaku;
    }

    public String getJenisVoucher() {
        return jenisVoucher;
    }

    public String getKodeVoucher() {
        return kodeVoucher;
    }

    public Integer getMinimalTransaksi() {
        return minimalTransaksi;
    }

    public Boolean getFixPrice() {
        return fixPrice;
    }

    public String getProduk() {
        return produk;
    }

    public Integer getNominal() { return nominal; }

    public String getPersen() {
        return persen;
    }

    public String getPartner() {
        return partner;
    }

    public String getMasaBerlaku() {
        return masaBerlaku;
    }
}
