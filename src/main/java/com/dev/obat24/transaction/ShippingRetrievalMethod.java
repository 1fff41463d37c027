/*
 * Describes one shipping or pickup option and, once views are bound to it, updates them. The six
 * data fields come from the constructor or a Parcel. The views, radio button and default click
 * listener are attached later by setters and are not written to the Parcel, so an unparceled
 * instance has none of them until they are bound again. setNote and setEnabled act on whichever
 * views are bound and skip the rest, so they can be called before or after binding.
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
import com.dev.obat24.tools.MessageHelper;

public class ShippingRetrievalMethod implements Parcelable{
    private boolean active;
    private String category;
    private String metode;
    private String name;
    private double price;
    private String note;

    /**
     * Marked transient so Java serialization, and Gson with its default settings, skip these view
     * references.
     */
    private transient TextView textViewOutlet, textViewNote;
    private transient View layout;
    private transient AppCompatRadioButton radio;

    /**
     * Put back on the pickup radio when setEnabled is called with true; if it was never set, that
     * call clears the radio's listener.
     */
    private View.OnClickListener defaultOnClickListener;

    public ShippingRetrievalMethod(boolean active, String category, String metode, String name, double price, String note) {
        this.active = active;
        this.category = category;
        this.metode = metode;
        this.name = name;
        this.price = price;
        this.note = note;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMetode() {
        return metode;
    }

    public void setMetode(String metode) {
        this.metode = metode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getNote() {
        return note;
    }

    /**
     * Only one view is updated: the outlet text view wins when both are bound, and with neither
     * bound only the field changes.
     */
    public void setNote(String note) {
        this.note = note;

        if(textViewOutlet != null) {
            textViewOutlet.setText(note);
        } else if (textViewNote != null) {
            textViewNote.setText(note);
        }
    }

    public View getLayout() {
        return layout;
    }

    public void setLayout(View layout) {
        this.layout = layout;
    }

    public AppCompatRadioButton getRadio() {
        return radio;
    }

    public void setRadio(AppCompatRadioButton radio) {
        DebugUtils.getInstance().v("setRadio: "+getName());
        this.radio = radio;
    }

    public void setTextViewOutlet(TextView textViewOutlet) {
        this.textViewOutlet = textViewOutlet;
    }

    public void setTextViewNote(TextView textViewNote) {
        this.textViewNote = textViewNote;
    }

    public void setDefaultOnClickListener(View.OnClickListener defaultOnClickListener) {
        this.defaultOnClickListener = defaultOnClickListener;
    }

    /**
     * The layout background changes whenever a layout is bound; the radio handling below stops
     * early when either the method code or the radio is missing.
     */
    public void setEnabled(final BaseActivity activity, boolean enabled) {
        DebugUtils.getInstance().v("setEnabled: "+getName()+" | "+enabled);
        if(layout != null) {
            if(enabled) {
                layout.setBackgroundResource(R.drawable.border_primary_active_alt);
            } else {
                layout.setBackgroundResource(R.drawable.border_primary_active_disabled);
            }
        }

        if(getMetode() == null || getRadio() == null) return;

        // A disabled view receives no clicks, so the pickup radio stays enabled to show its message.
        boolean pickup = getMetode().equalsIgnoreCase("AMBIL DI APOTEK");
        // The pickup match ignores case, so a metode of "Ambil di Apotek" also counts. For a
        // disabled pickup method the radio gets false || true, so it stays enabled.
        getRadio().setEnabled(enabled || pickup);

        // For pickup, enabling restores the default listener and disabling installs one that
        // unchecks the radio and shows the unavailable message. Other methods keep whatever
        // listener they already had.
        if (pickup) {
            if (enabled) {
                getRadio().setOnClickListener(defaultOnClickListener);
            } else {
                getRadio().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getRadio().setChecked(false);
                        new MessageHelper(activity).setMessage("Mohon maaf, untuk saat ini metode pengiriman Ambil di Apotek belum tersedia.").show();
                    }
                });
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes active as one byte, then category, metode, name, note and price. The Parcel
     * constructor reads them back in exactly this order, so a field added or moved here must be
     * changed there too.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeString(this.category);
        dest.writeString(this.metode);
        dest.writeString(this.name);
        dest.writeString(this.note);
        dest.writeDouble(this.price);
    }

    protected ShippingRetrievalMethod(Parcel in) {
        // Any nonzero byte reads back as active.
        this.active = in.readByte() != 0;
        this.category = in.readString();
        this.metode = in.readString();
        this.name = in.readString();
        this.note = in.readString();
        this.price = in.readDouble();
    }

    public static final Parcelable.Creator<ShippingRetrievalMethod> CREATOR = new Parcelable.Creator<ShippingRetrievalMethod>() {
        @Override
        public ShippingRetrievalMethod createFromParcel(Parcel source) {
            return new ShippingRetrievalMethod(source);
        }

        @Override
        public ShippingRetrievalMethod[] newArray(int size) {
            return new ShippingRetrievalMethod[size];
        }
    };
}
