/*
 * Holds one shipping option, parsed from JSON through Gson field names and passed between screens
 * as a Parcelable. Whether the option is usable combines a master flag with optional per-level
 * overrides stored in activeMap; setActive writes them and isActive reads them. View references
 * and the click listener tie the option to its on-screen tile so that setEnabled can restyle it.
 * Only the data fields are written to a Parcel; the views, the listener and enabled are not
 * carried across.
 */
package com.dev.obat24.transaction;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class ShippingMethod implements Parcelable {

    /**
     * Keys for activeMap. Setting the MASTER level also sets the active field, which isActive
     * checks first.
     */
    public static final int SHIPPING_ACTIVE_LEVEL_MASTER = 0;
    public static final int SHIPPING_ACTIVE_LEVEL_TOP = 1;
    public static final int SHIPPING_ACTIVE_LEVEL_BOTTOM = 2;

    public static final String SHIPPING_METHOD_AMBIL_DI_APOTEK = "AMBIL DI APOTEK";
    public static final String SHIPPING_METHOD_OHD = "UNDER ONE HOUR";
    public static final String SHIPPING_METHOD_ODD = "LANGSUNG";
    public static final String SHIPPING_METHOD_PAKET = "PAKET";

    @SerializedName(value = "id")
    private int ID;

    private String metode;

    private boolean active;

    private String name;

    @SerializedName(value = "url_logo")
    private String urlLogo;

    private Integer sort;

    private Map<Integer, Boolean> activeMap = new HashMap<>();

    /**
     * transient keeps these views out of Gson serialization; they are not parcelled either.
     */
    private transient View layout, image;

    private View.OnClickListener defaultOnClickListener;

    /**
     * Null until setEnabled is called.
     */
    public Boolean enabled;

    public ShippingMethod() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change must be made in
     * both places.
     */
    protected ShippingMethod(Parcel in) {
        ID = in.readInt();
        metode = in.readString();
        active = in.readByte() != 0;
        name = in.readString();
        urlLogo = in.readString();
        // Written with writeValue, so a null sort stays null after unparcelling.
        sort = (Integer) in.readValue(Integer.class.getClassLoader());

        // The map is stored as an entry count followed by key and value pairs.
        int size = in.readInt();
        activeMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            activeMap.put((Integer) in.readValue(Integer.class.getClassLoader()), (Boolean) in.readValue(Boolean.class.getClassLoader()));
        }
    }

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

    /**
     * The master flag vetoes first, then an explicit false at TOP, and then BOTTOM decides if it
     * is set. Examples: master true with {1:true, 2:false} gives false; {1:false} gives false; an
     * empty map gives true.
     */
    public boolean isActive() {
        if (!active)
            return false;

        if (activeMap.get(SHIPPING_ACTIVE_LEVEL_TOP) != null && !activeMap.get(SHIPPING_ACTIVE_LEVEL_TOP)) {
            return false;
        }

        if (activeMap.get(SHIPPING_ACTIVE_LEVEL_BOTTOM) != null ) {
            return activeMap.get(SHIPPING_ACTIVE_LEVEL_BOTTOM);
        }

        return true;
    }

    /**
     * Every level, including MASTER under key 0, is also recorded in activeMap, but isActive reads
     * only TOP and BOTTOM from the map.
     */
    public void setActive(int level, boolean active) {

        if (level == SHIPPING_ACTIVE_LEVEL_MASTER){
            this.active = active;
        }

        this.activeMap.put(level, active);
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

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public View getLayout() {
        return layout;
    }

    public void setLayout(View layout) {
        this.layout = layout;
    }

    public View getImage() {
        return image;
    }

    public void setImage(View image) {
        this.image = image;
    }

    public void setDefaultOnClickListener(View.OnClickListener defaultOnClickListener) {
        this.defaultOnClickListener = defaultOnClickListener;
    }

    /**
     * With no layout, only the flag changes. Otherwise the image view must also be set. Enabling
     * restores the selectable background and reattaches defaultOnClickListener; disabling changes
     * only the background and the image state.
     */
    public void setEnabled(BaseActivity act, boolean enabled) {

        DebugUtils.getInstance().v("setEnabled: " + getMetode());

        this.enabled = enabled;

        if (this.getLayout() != null){

            if (enabled) {
                LayoutUtils.getInstance().setBackgroundDrawable(act, this.getLayout(), R.drawable.border_primary_selector);
                this.getImage().setEnabled(true);
                this.getLayout().setOnClickListener(this.defaultOnClickListener);
            }
            else {
                LayoutUtils.getInstance().setBackgroundDrawable(act, this.getLayout(), R.drawable.border_primary_disabled);
                this.getImage().setEnabled(false);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ID);
        dest.writeString(metode);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(name);
        dest.writeString(urlLogo);
        // writeValue is used for sort and the map entries so that null values survive parcelling.
        dest.writeValue(sort);

        dest.writeInt(activeMap.size());
        for (Map.Entry<Integer,Boolean> entry : activeMap.entrySet()) {
            dest.writeValue(entry.getKey());
            dest.writeValue(entry.getValue());
        }
    }

    public static final Creator<ShippingMethod> CREATOR = new Creator<ShippingMethod>() {
        @Override
        public ShippingMethod createFromParcel(Parcel in) {
            return new ShippingMethod(in);
        }

        @Override
        public ShippingMethod[] newArray(int size) {
            return new ShippingMethod[size];
        }
    };
}
