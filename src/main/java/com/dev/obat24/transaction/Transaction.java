/*
 * Holds an order as Gson parses it from JSON. The top level has confirmation, prescription and
 * progress fields and a data object with the amounts, payment flags and lists; data in turn holds
 * a cartdetail object with customer, address, status, outlet and shipping details. Callers read
 * everything through getters that reach into data and detail, and the amount getters turn doubles
 * into display text with AppUtils.summaryDoubleToString. A few detail getters return null when
 * cartdetail is absent, while most others need both data and cartdetail to be present.
 */
package com.dev.obat24.transaction;

import android.content.Context;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.merchandise.Merchandise;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Transaction {

    private Data data;
    /**
     * Each annotated field is filled from the JSON key named in its annotation; fields without
     * one, such as data, subtotal, total and kode_bca, use the field name itself.
     */
    @SerializedName("need_confirm_message")
    public String needConfirmMessage;
    /**
     * The class has a no-argument constructor, so Gson keeps this default of true when the
     * response has no need_confirm key.
     */
    @SerializedName("need_confirm")
    public boolean needConfirm = true;
    public @SerializedName("is_request_resep")
    int isRequestResep; // is request resep flag
    @SerializedName("url_image_resep")
    public String urlImageResep;
    @SerializedName("progress_bar_start")
    public Date progressBarStart;
    @SerializedName("progress_bar_end")
    public Date progressBarEnd;
    @SerializedName("mt_allow_repay")
    public boolean midtransAllowRepay = false;
    private Data getData() { return data; }

    public Transaction() {}

    private Detail getDetail() { return getData().detail; }

    /**
     * Returns a new list that holds the same Cart objects and edits them in place. A gift item
     * (isBingkisan) gets the BING_ prefix once: for example, id 123 becomes BING_123, and the
     * startsWith check leaves it unchanged on later calls.
     */
    public List<Cart> getProductList() {
        List<Cart> productList = new ArrayList<>();

        for(Cart item: getData().productList) {
            if(item.isBingkisan && !item.getProductId().startsWith("BING_")) {
                item.setProductId("BING_"+item.getProductId());
            }

            item.setSatuan(item.getSatuan());

            productList.add(item);
        }

        return productList;
    }

    public String getSubtotalString() {
        return AppUtils.getInstance().summaryDoubleToString(this.getData().subtotal, false);
    }

    /**
     * Passes true as the second argument, as the voucher getter does; the charge getters pass
     * false.
     */
    public String getPotonganString() {
        return AppUtils.getInstance().summaryDoubleToString(this.getData().potongan, true);
    }

    public String getVoucherString() { return AppUtils.getInstance().summaryDoubleToString(this.getData().voucher, true); }

    /**
     * Shipping may be null; in that case this returns an empty string, while the next getter
     * returns the transaction_pengiriman_handled string instead.
     */
    public String getPengirimanString() {
        return getData().pengiriman == null ? "" : AppUtils.getInstance().summaryDoubleToString(this.getData().pengiriman, false);
    }

    /**
     * Uses the four-argument overload with both extra flags set to true, the same call that
     * getTotalStringAlterZeroToGratis and getPackingKayuStringAlterZeroToGratis make.
     */
    public String getPengirimanStringAlterZeroToGratis(Context context) {
        return getData().pengiriman == null ? context.getString(R.string.transaction_pengiriman_handled) : AppUtils.getInstance().summaryDoubleToString(this.getData().pengiriman, false, true, true);
    }

    public String getPengirimanBeforePromo() {
        return getData().pengirimanBeforePromo == null ? "" : AppUtils.getInstance().summaryDoubleToString(getData().pengirimanBeforePromo, false);
    }

    public String getBiayaAdminString() {
        return AppUtils.getInstance().summaryDoubleToString(this.getData().biayaAdmin, false);
    }

    /**
     * Null when there is no data object or no potongan_point value; getTotal and
     * getPotonganPointString read null as no point discount.
     */
    public Double getPotonganPoint() {
        return getData() == null || getData().potonganPoint == null ? null : this.getData().potonganPoint;
    }

    public String getPotonganPointString() {
        return getPotonganPoint() == null ? "" : AppUtils.getInstance().summaryDoubleToString(getPotonganPoint(), false);
    }

    /**
     * Subtracts the point discount only when it is present. For example, total 150000 with
     * potongan_point 20000 gives 130000, and with no potongan_point it gives 150000.
     */
    public double getTotal() {
        return getPotonganPoint() == null ? this.getData().total : this.getData().total - getPotonganPoint();
    }

    public String getTotalString() {
        return AppUtils.getInstance().summaryDoubleToString(this.getTotal(), false);
    }

    public String getTotalStringAlterZeroToGratis() {
        return AppUtils.getInstance().summaryDoubleToString(this.getTotal(), false, true, true);
    }

    public String getDriverName() {
        return getData().ojekName;
    }

    public String getDriverPhone() {
        return getData().ojekPhone;
    }

    public String getGrabId() {
        return getData().grabId;
    }

    public String getGoSendUrl() {
        return getData().goSendUrl;
    }

    public String getVerificationUrl() {
        return getData().verificationUrl;
    }

    /**
     * Each show getter passes a server flag through unchanged; these flags default to false in
     * their field declarations.
     */
    public boolean showUploadResep() {
        return getData().uploadResep;
    }

    public boolean showGantiPembayaran() {
        return getData().gantiPembayaran;
    }

    public boolean showUlangiPembayaran() {
        return getData().ulangiPembayaran;
    }

    public boolean showKonfirmasiPembayaran() {
        return getData().konfirmasiPembayaran;
    }

    public boolean showCloseOrder() {
        return getData().allowCloseOrder;
    }

    public boolean showRekening() {
        return getData().allowRekening;
    }

    public String getVaCode() {
        return getData().vaCode;
    }

    public Date getMaxCancel() {
        return getData().maxCancel;
    }

    public boolean isVaActive() {
        return getData().vaActive;
    }

    public String getVaExpireDate() {
        return getData().vaExpireDate;
    }

    public String getId() {
        return getDetail().id;
    }

    public String getOrderCode() {
        return getDetail().orderCode;
    }

    public String getUserId() {
        return getDetail().userId;
    }

    public Date getDate() {
        return getDetail().date;
    }

    public String getDateString(boolean withTime) {
        return AppUtils.getInstance().displayDate(getDetail().date, withTime);
    }

    public String getPrefix() {
        return getDetail().prefix;
    }

    public String getName() {
        return getDetail().name;
    }

    public String getLastName() {
        return getDetail().lastName;
    }

    public String getReceiverName() {
        return getDetail().name + " " + getDetail().lastName;
    }

    public String getCountryId() {
        return getDetail().countryId;
    }

    public String getProvinceId() {
        return getDetail().provinceId;
    }

    public String getCityId() {
        return getDetail().cityId;
    }

    public String getDistrictId() {
        return getDetail().districtId;
    }

    public String getVillage() {
        return getDetail().village;
    }

    public String getAddressNote() {
        return getDetail().addressNote;
    }

    /**
     * Passes the raw region ids and the free-text address, along with the activity, to
     * AppUtils.displayAddress to build the shown address.
     */
    public String getAddressString(BaseActivity activity) {
        return AppUtils.getInstance().displayAddress(
                activity,
                getDetail().countryId,
                getDetail().provinceId,
                getDetail().cityId,
                getDetail().districtId,
                getDetail().village,
                getDetail().addressNote
        );
    }

    public String getMobilePhone() {
        return getDetail().mobilePhone;
    }

    /**
     * Uses the status name sent by the server and looks up cart_status_id in the activity's local
     * database helper only when that name is null.
     */
    public String getCartStatus(BaseActivity activity) {
        DebugUtils.getInstance().v("getCartStatus: "+getDetail().cartStatus);
        return getDetail().cartStatusName != null ? getDetail().cartStatusName : activity.getDbHelper().getCartStatus(getDetail().cartStatus);
    }

    public String getPaymentMethod() {
        return getDetail().paymentMethod;
    }

    public String getShippingMethod() {
        return getDetail().shippingMethod;
    }

    /**
     * This getter and the outlet, shipper, estimate and coordinate getters after it return null
     * when cartdetail is absent, instead of reading through it.
     */
    public String getNoResi() {
        return getDetail() != null ? getDetail().noResi : null;
    }

    public String getShipper() {
        return getDetail() != null ? getDetail().shipper : null;
    }

    public Date getWaktuEstimasi() {
        return getDetail() != null ? getDetail().waktuEstimasi : null;
    }

    public String getOutletName() {
        return getDetail() != null ? getDetail().outletName : null;
    }

    /**
     * The coordinate fields are Double, so a missing coordinate stays null rather than becoming
     * 0.0.
     */
    public Double getOutletLat() {
        return getDetail() != null ? getDetail().outletLat : null;
    }

    public Double getOutletLong() {
        return getDetail() != null ? getDetail().outletLong : null;
    }

    public Double getPasienLat() {
        return getDetail() != null ? getDetail().pasienLat : null;
    }

    public Double getPasienLong() {
        return getDetail() != null ? getDetail().pasienLong : null;
    }

    public String getOutletAddress() {
        return getDetail() != null ? getDetail().outletAddress : null;
    }

    public String getOutletTelp() {
        return getDetail() != null ? getDetail().outletTelp : null;
    }

    /**
     * Packing amounts come from cartdetail, unlike the other amounts, which come from data.
     */
    public String getPackingKayuString() {
        return AppUtils.getInstance().summaryDoubleToString(getDetail().packingKayu, false);
    }

    public String getPackingKayuStringAlterZeroToGratis() {
        return AppUtils.getInstance().summaryDoubleToString(getDetail().packingKayu, false, true, true);
    }

    public String getPembulatanString() {
        return AppUtils.getInstance().summaryDoubleToString(this.getData().pembulatan, false);
    }

    public String getKodeBcaString() {
        return AppUtils.getInstance().summaryDoubleToString(this.getData().kode_bca, false);
    }

    public boolean isPackingKayuTerpotong() {
        return getDetail().packingKayuTerpotong;
    }

    /**
     * Returns a new empty list when data or the merchandise list is missing, so callers can
     * iterate without a null check; items added to that empty list are not kept.
     */
    public List<Merchandise> getMerchandiseList() {
        return data != null && this.data.merchandiseList != null ? this.data.merchandiseList : new ArrayList<Merchandise>();
    }

    public String getNotes() { return getDetail().notes; }

    /**
     * showKieForm is a Boolean that a JSON null can leave null; this maps null to false.
     */
    public boolean showKieForm() {
        return getDetail().showKieForm != null ? getDetail().showKieForm : false;
    }

    /**
     * CLASSES
     */

    public class Data {
        private double subtotal = 0.00;
        /**
         * The nullable amounts (pengiriman, pengiriman_before_promo, potongan_point) are Double so
         * that a missing value can be told apart from zero.
         */
        private Double pengiriman = null;
        private double total;
        private double potongan = 0.00;
        private double voucher = 0.00;
        private double pembulatan = 0.00;
        private double kode_bca = 0.00;
        @SerializedName("pengiriman_before_promo")
        private Double pengirimanBeforePromo = null;
        @SerializedName("biaya_admin")
        private double biayaAdmin;
        @SerializedName("potongan_point")
        private Double potonganPoint = null;
        @SerializedName("ojek_name")
        private String ojekName;
        @SerializedName("ojek_phone")
        private String ojekPhone;
        @SerializedName("grab_id")
        private String grabId;
        @SerializedName("gosend_url")
        private String goSendUrl;
        @SerializedName("verification_url")
        private String verificationUrl;
        @SerializedName("upload_resep")
        private boolean uploadResep = false;
        @SerializedName("ganti_pembayaran")
        private boolean gantiPembayaran = false;
        @SerializedName("ulangi_pembayaran")
        private boolean ulangiPembayaran = false;
        @SerializedName("konfirmasi_pembayaran")
        private boolean konfirmasiPembayaran = false;
        @SerializedName("allow_close_order")
        private boolean allowCloseOrder = false;
        @SerializedName("allow_rekening")
        private boolean allowRekening = false;
        @SerializedName("max_cancel")
        private Date maxCancel;
        @SerializedName("va_code")
        private String vaCode;
        @SerializedName("va_active")
        private boolean vaActive = false;
        @SerializedName("va_expire_date")
        private String vaExpireDate;
        /**
         * The customer, address, status and shipping block that the detail getters read.
         */
        @SerializedName("cartdetail")
        private Detail detail;
        @SerializedName("cart")
        private List<Cart> productList;
        @SerializedName("merchandise")
        private List<Merchandise> merchandiseList;
    }

    public class Detail {
        private String id;
        @SerializedName("order_code")
        private String orderCode;
        @SerializedName("user_id")
        private String userId;
        private Date date;
        private String prefix;
        @SerializedName("last_name")
        private String lastName;
        private String name;
        @SerializedName("country_id")
        private String countryId;
        @SerializedName("province_id")
        private String provinceId;
        @SerializedName("city_id")
        private String cityId;
        @SerializedName("district_id")
        private String districtId;
        @SerializedName("village")
        private String village;
        @SerializedName("address")
        private String addressNote;
        @SerializedName("mobile_phone")
        private String mobilePhone;
        /**
         * Numeric status id that getCartStatus looks up locally when cart_status_name is null.
         */
        @SerializedName("cart_status_id")
        private int cartStatus;
        @SerializedName("cart_status_name")
        private String cartStatusName;
        @SerializedName("payment_method")
        private String paymentMethod;
        @SerializedName("shipping_method")
        private String shippingMethod;
        @SerializedName("no_resi")
        private String noResi;
        @SerializedName("outlet_name")
        private String outletName;
        @SerializedName("outlet_address")
        private String outletAddress;
        @SerializedName("outlet_telp")
        private String outletTelp;
        @SerializedName("outlet_id")
        private String outletId;
        @SerializedName("outlet_lat")
        private Double outletLat;
        @SerializedName("outlet_long")
        private Double outletLong;
        @SerializedName("latitude_pasien")
        private Double pasienLat;
        @SerializedName("longitude_pasien")
        private Double pasienLong;
        private String shipper;
        @SerializedName("waktu_estimasi")
        private Date waktuEstimasi;
        private String notes;
        @SerializedName("packing_kayu")
        private double packingKayu = 0.00;
        @SerializedName("packing_kayu_terpotong")
        private boolean packingKayuTerpotong = false;
        @SerializedName("show_kie_form")
        private Boolean showKieForm = false;
    }
}
