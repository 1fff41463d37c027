/*
 * Describes one payment option: Gson maps it from JSON, it can be passed in a Parcel, and it holds
 * the category and method-name constants. At bind time an adapter attaches the row's layout, radio
 * and note view, and the option then updates those widgets itself. setEnabled restyles the row,
 * enables or disables the radio, and for COD swaps the radio's click handler between the stored
 * default and a message. setNote writes the note to the attached TextView as well. The Parcel form
 * carries only the data fields listed in writeToParcel.
 */
package com.dev.obat24.transaction;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.annotations.SerializedName;

public class PaymentMethod implements Parcelable
{
    /**
     * Category key strings; the value of each constant is the same as its own name.
     */
    public static final String PAYMENT_KATEGORI_PROMO = "PAYMENT_KATEGORI_PROMO";
    public static final String PAYMENT_KATEGORI_BAYAR_DI_TEMPAT = "PAYMENT_KATEGORI_BAYAR_DI_TEMPAT";
    public static final String PAYMENT_KATEGORI_TRANSFER = "PAYMENT_KATEGORI_TRANSFER";
    public static final String PAYMENT_KATEGORI_ONLINE = "PAYMENT_KATEGORI_ONLINE";
    public static final String PAYMENT_KATEGORI_LAINNYA = "PAYMENT_KATEGORI_LAINNYA";

    /**
     * Method-name values. Of these constants, this class itself reads only PAYMENT_METHOD_COD,
     * which setEnabled compares case-insensitively against metode.
     */
    public static final String PAYMENT_METHOD_PROMO_BNI = "PROMO BNI";

    public static final String PAYMENT_METHOD_COD = "COD";
    public static final String PAYMENT_METHOD_BUKOPIN = "BUKOPIN";
    public static final String PAYMENT_METHOD_BEBASBAYAR = "BEBASBAYAR";
    public static final String PAYMENT_METHOD_K24KLIK_POINT = "K24KLIK POINT";

    public static final String PAYMENT_METHOD_BANK_TRANSFER = "BANK TRANSFER";
    public static final String PAYMENT_METHOD_VA_BCA = "VA BCA";
    public static final String PAYMENT_METHOD_VA_MANDIRI = "VA MANDIRI";
    public static final String PAYMENT_METHOD_TRANSFER_BCA = "TRANSFER BCA";

    public static final String PAYMENT_METHOD_CIMB_CLICK = "CIMB CLICK";
    public static final String PAYMENT_METHOD_DOKU = "DOKU";
    public static final String PAYMENT_METHOD_CREDIT_CARD = "KARTU KREDIT";
    public static final String PAYMENT_METHOD_BNI_DEBIT_ONLINE = "BNI DEBIT ONLINE";
    public static final String PAYMENT_METHOD_MUAMALAT = "MUAMALAT";
    public static final String PAYMENT_METHOD_MANDIRI_CLICKPAY = "MANDIRI CLICKPAY";

    public static final String PAYMENT_METHOD_FASAPAY = "FASAPAY";
    public static final String PAYMENT_METHOD_FASPAY_BRI = "FASPAY_BRI";
    public static final String PAYMENT_METHOD_DANAMON = "DANAMON";
    public static final String PAYMENT_METHOD_SGO = "SGO";
    public static final String PAYMENT_METHOD_GOPAY = "GOPAY";
    public static final String PAYMENT_METHOD_MSAKU = "MSAKU";
    public static final String PAYMENT_METHOD_PERMATANET = "PERMATANET";
    public static final String PAYMENT_METHOD_OVO = "OVO";
    public static final String PAYMENT_METHOD_DANA = "DANA";
    public static final String PAYMENT_METHOD_LINKAJA = "LINKAJA";
    public static final String PAYMENT_METHOD_ATM_BERSAMA = "ATM BERSAMA";

    /**
     * Filled by Gson from "biaya_admin". Only its type and value go into the Parcel, and
     * unparcelling always rebuilds it.
     */
    @SerializedName(value = "biaya_admin")
    public BiayaAdminData biayaAdminData;

    private String metode;

    @SerializedName(value = "id")
    private int ID;

    private boolean active;

    private String name;

    @SerializedName(value = "url_logo")
    private String urlLogo;

    @SerializedName(value = "shipping_status")
    private String shippingStatus;

    @SerializedName(value = "shipping_list")
    private String[] shippingList;

    private String category;

    private Integer sort;

    private String note;

    @SerializedName(value = "additional_note")
    private String additionalNote;

    /**
     * Starts as "" and is not written to the Parcel, so an unparcelled instance has "" here again.
     */
    private String message = "";

    @SerializedName(value = "fix_price")
    private boolean fixPrice = false;

    /**
     * Boxed so null can stand for "not set"; neither promo field is parcelled, so both are null
     * after unparcelling.
     */
    @SerializedName(value = "promo_shipping")
    private Double promoShipping = null;

    @SerializedName(value = "promo_shipping_express")
    private Double promoShippingExspress = null;

    /**
     * Widgets of the row that shows this option. Marked transient so Gson skips them by default,
     * and writeToParcel does not write them.
     */
    private transient View layout;

    private transient AppCompatRadioButton radio;

    private transient TextView textViewNote;

    /**
     * Set by the adapter; setEnabled puts it back on the radio when a COD option becomes enabled
     * again.
     */
    private View.OnClickListener defaultOnClickListener;

    public PaymentMethod(){}

    /**
     * Sets only the message, fixed-price flag and the two promo values; every other field keeps
     * its default.
     */
    public PaymentMethod(String message, boolean fixPrice, Double promo, Double promoExpres)
    {
        this.message = message;
        this.fixPrice = fixPrice;
        this.promoShipping = promo;
        this.promoShippingExspress = promoExpres;
    }

    /**
     * Reads in exactly the order writeToParcel writes, since Parcel values have no keys. Changing
     * the order in only one of the two methods shifts every later value.
     */
    protected PaymentMethod(Parcel in)
    {
        ID = in.readInt();
        metode = in.readString();
        active = in.readByte() != 0;
        name = in.readString();
        urlLogo = in.readString();
        shippingStatus = in.readString();
        shippingList = in.createStringArray();
        category = in.readString();
        sort = (Integer) in.readValue(Integer.class.getClassLoader());
        note = in.readString();
        additionalNote = in.readString();

        // Always creates a BiayaAdminData, even when writeToParcel wrote nulls. After
        // unparcelling, biayaAdminData is therefore non-null, possibly with null type and value.
        biayaAdminData = new BiayaAdminData();
        biayaAdminData.type = in.readString();
        biayaAdminData.value = (Double) in.readValue(Double.class.getClassLoader());
    }

    /**
     * Android requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel in) {
            return new PaymentMethod(in);
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getMetode() {
        return metode;
    }

    public void setMetode(String metode) {
        this.metode = metode;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrlLogo() {
        return urlLogo;
    }

    public void setUrlLogo(String urlLogo) {
        this.urlLogo = urlLogo;
    }

    public String getShippingStatus() {
        return shippingStatus;
    }

    public void setShippingStatus(String shippingStatus) {
        this.shippingStatus = shippingStatus;
    }

    public String[] getShippingList() {
        return shippingList;
    }

    /**
     * Appends the value unless an equal entry is already there, ignoring case. Example: ["JNE"]
     * plus "jne" stays ["JNE"], and ["JNE"] plus "POS" becomes ["JNE", "POS"]. With no list yet,
     * it becomes a one-element array.
     */
    public void putShippingList(String shipping)
    {
        if(shippingList != null)
        {
            // Arrays cannot grow, so the entries are copied into a new array one slot longer. The
            // early return leaves the old array untouched when a match is found.
            String[] data = new String[shippingList.length+1];
            for(int i = 0;i<shippingList.length;i++)
            {
                if (shippingList[i].equalsIgnoreCase(shipping))
                {
                    // ada di list
                    return;
                }
                data[i] = shippingList[i];
            }
            data[data.length-1] = shipping;
            shippingList = data;
        }
        else
        {
            shippingList = new String[]{shipping};
        }
    }

    public void setShippingList(String[] shippingList) {
        this.shippingList = shippingList;
    }

    public AppCompatRadioButton getRadio() {
        return radio;
    }

    /**
     * Logs the method name before storing the radio, which helps trace which option was bound to
     * which row.
     */
    public void setRadio(AppCompatRadioButton radio) {
        DebugUtils.getInstance().v("setRadio: "+this.metode);
        this.radio = radio;
    }

    public View getLayout() {
        return layout;
    }

    public void setLayout(View layout) {
        this.layout = layout;
    }

    public void setTextViewNote(TextView textViewNote)
    {
        this.textViewNote = textViewNote;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    /**
     * Returns "" instead of null, so callers can read the text without a null check.
     */
    public String getNote()
    {
        return note != null ? note : "";
    }

    /**
     * Stores the text and, if a note view is attached, shows it at once without a rebind.
     */
    public void setNote(String note)
    {
        this.note = note;
        if(textViewNote != null)
        {
            textViewNote.setText(note);
        }
    }

    public String getAdditionalNote()
    {
        return additionalNote != null ? additionalNote : "";
    }

    public void setAdditionalNote(String additionalNote)
    {
        this.additionalNote = additionalNote;
    }

    public void setDefaultOnClickListener(View.OnClickListener listener)
    {
        this.defaultOnClickListener = listener;
    }

    /**
     * The enabled background or the disabled background is applied only when a layout is attached.
     * The radio part runs only when both metode and radio are set.
     */
    public void setEnabled(final BaseActivity activity, boolean enabled)
    {
        DebugUtils.getInstance().v("setEnabled: "+this.metode+" | "+enabled);
        if(layout != null)
        {
            if(enabled)
            {
                layout.setBackgroundResource(R.drawable.border_primary_active_alt);
            }
            else
            {
                layout.setBackgroundResource(R.drawable.border_primary_active_disabled);
            }
        }
        if(getMetode() != null && getRadio() != null)
        {
            getRadio().setEnabled(enabled);
            // For COD, enabling restores the default listener. Disabling replaces it with one that
            // shows the COD-disabled message, so a tap explains why the option cannot be chosen.
            if(getMetode().equalsIgnoreCase(PAYMENT_METHOD_COD))
            {
                if(enabled)
                {
                    getRadio().setOnClickListener(defaultOnClickListener);
                }
                else
                {
                    getRadio().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new MessageHelper(activity)
                                    .setMessage(activity.getString(R.string.checkout_payment_shipping_cod_disabled))
                                    .show();
                        }
                    });
                }
            }
        }
        // Passes !enabled, so the note's visibility follows the disabled state. The note is left
        // alone when it is null or empty.
        if(textViewNote != null && note != null && !note.isEmpty())
        {
            LayoutUtils.getInstance().setVisibility(textViewNote, !enabled);
        }
    }

    public void setMessage(String text)
    {
        this.message = text;
    }

    public String getMessage()
    {
        return message;
    }


    public void setFixPrice(boolean b)
    {
        this.fixPrice = b;
    }

    public boolean isFixPrice()
    {
        return this.fixPrice;
    }

    public void setPromoShipping(Double d)
    {
        this.promoShipping = d;
    }

    public Double getPromoShipping()
    {
        return this.promoShipping;
    }

    public void setPromoShippingExspress(Double d)
    {
        this.promoShippingExspress = d;
    }

    public Double getPromoShippingExspress()
    {
        return this.promoShippingExspress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor. message, fixPrice, promoShipping,
     * promoShippingExspress and the view fields are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ID);
        dest.writeString(metode);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(name);
        dest.writeString(urlLogo);
        dest.writeString(shippingStatus);
        dest.writeStringArray(shippingList);
        dest.writeString(category);
        dest.writeValue(sort);
        dest.writeString(note);
        dest.writeString(additionalNote);

        // Writes two nulls when biayaAdminData is missing, so the reader always finds the same
        // number of values.
        if(biayaAdminData != null)
        {
            dest.writeString(biayaAdminData.type);
            dest.writeValue(biayaAdminData.value);
        }
        else
        {
            dest.writeString(null);
            dest.writeValue(null);
        }
    }

    /**
     * Non-static inner class holding the admin fee type and value. The Parcel constructor creates
     * it through the enclosing instance.
     */
    public class BiayaAdminData
    {

        public String type;
        public Double value;
    }
}
