package com.dev.obat24.map;

import android.content.DialogInterface;
import android.content.Intent;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.android.gms.maps.model.LatLng;

/**
 * Base of the screens that take an address through the map. initMapActivity asks the country in
 * MapInitDialog. For Indonesia (country id 1) MapActivity follows, where the user puts the pin and
 * completes the address in MapCompletionDialog; for another country the address typed in the
 * dialog is the whole address. The result lands in the fields below, then onMapProcessSuccess
 * runs; a cancelled step runs onMapProcessFailed.
 */
public abstract class MapSupportedActivity extends ApiSupportedActivity {

    /**
     * Request codes of the two map steps; subclasses use other codes for their own screens.
     */
    protected static final int INDICATOR_INTENT_MAP_INIT = 91;
    protected static final int INDICATOR_INTENT_MAP = 92;

    private static final int COUNTRY_ID_INDONESIA = 1;

    /**
     * When set, this message is shown before the map, which opens only after OK.
     */
    protected String alertBeforeShowMap;

    protected String countryId, provinceId, cityId, districtId, village, addressNote, zipCode;
    /**
     * The pin of the map; 0,0 for an address outside Indonesia, which has no pin.
     */
    protected LatLng latLng;

    private boolean isCheckout = false;

    protected void initMapActivity() {
        initMapActivity(false);
    }

    /**
     * isCheckout shows the checkout step indicator on the map.
     */
    protected void initMapActivity(boolean isCheckout) {
        this.isCheckout = isCheckout;
        if (alertBeforeShowMap != null && !alertBeforeShowMap.isEmpty()) {
            new MessageHelper(act())
                    .setMessage(alertBeforeShowMap)
                    .setDismissable(false)
                    .setOkButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startMapInit();
                        }
                    })
                    .setCancelButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onMapProcessFailed();
                        }
                    })
                    .show();
        } else {
            startMapInit();
        }
    }

    private void startMapInit() {
        DebugUtils.getInstance().v(getTag(), "initMapActivity: " + isCheckout);
        startActivityForResult(new Intent(act(), MapInitDialog.class), INDICATOR_INTENT_MAP_INIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INDICATOR_INTENT_MAP_INIT) {
            if (resultCode == RESULT_OK && data != null) {
                int country = data.getIntExtra("EXTRA_MAP_INIT_OTHER_INDONESIA_COUNTRY", COUNTRY_ID_INDONESIA);
                if (country == COUNTRY_ID_INDONESIA) {
                    Intent intent = new Intent(act(), MapActivity.class);
                    intent.putExtra(MapActivity.EXTRA_MAP_ACTIVITY_IS_CHECKOUT, isCheckout);
                    startActivityForResult(intent, INDICATOR_INTENT_MAP);
                } else {
                    // Outside Indonesia there is no map and no region list: the typed text is the
                    // address.
                    countryId = String.valueOf(country);
                    provinceId = "";
                    cityId = "";
                    districtId = "";
                    village = "";
                    zipCode = "";
                    addressNote = data.getStringExtra("EXTRA_MAP_INIT_OTHER_INDONESIA_ADDRESS");
                    if (addressNote == null) addressNote = "";
                    latLng = new LatLng(0, 0);
                    onMapProcessSuccess();
                }
            } else {
                onMapProcessFailed();
            }
        } else if (requestCode == INDICATOR_INTENT_MAP) {
            if (resultCode == RESULT_OK && data != null && data.getParcelableExtra(MapActivity.EXTRA_RESULT_LAT_LNG) != null) {
                countryId = data.getStringExtra(MapActivity.EXTRA_RESULT_COUNTRY);
                provinceId = data.getStringExtra(MapActivity.EXTRA_RESULT_PROVINCE);
                cityId = data.getStringExtra(MapActivity.EXTRA_RESULT_CITY);
                districtId = data.getStringExtra(MapActivity.EXTRA_RESULT_DISTRICT);
                village = data.getStringExtra(MapActivity.EXTRA_RESULT_VILLAGE);
                zipCode = data.getStringExtra(MapActivity.EXTRA_RESULT_ZIP_CODE);
                addressNote = data.getStringExtra(MapActivity.EXTRA_RESULT_ADDRESS_NOTE);
                latLng = data.getParcelableExtra(MapActivity.EXTRA_RESULT_LAT_LNG);
                onMapProcessSuccess();
            } else {
                onMapProcessFailed();
            }
        }
    }

    /**
     * The fields hold the new address. Subclasses call super first.
     */
    protected void onMapProcessSuccess() {
        DebugUtils.getInstance().v(getTag(), "onMapProcessSuccess: " + countryId + " | " + provinceId + " | "
                + cityId + " | " + districtId + " | " + zipCode);
    }

    /**
     * A map step was cancelled; the fields keep their earlier values.
     */
    protected void onMapProcessFailed() {
        DebugUtils.getInstance().v(getTag(), "onMapProcessFailed");
    }
}
