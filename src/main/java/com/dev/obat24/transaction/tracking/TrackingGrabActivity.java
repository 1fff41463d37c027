/*
 * Tracks a courier delivery on a map. It fetches the status for a delivery id from the intent,
 * shows the courier name, phone and status text, and places customer and driver pins. onCreate
 * wires the buttons, requests the map asynchronously and starts the status call at once, so the
 * response and onMapReady can arrive in either order; whichever comes second draws the pins,
 * because setPosition returns early while there is no map. Later update presses repeat the request
 * under a second id, and the handler then slides the existing driver marker instead of redrawing.
 * The call and message buttons pass the stored phone number to the dialer or SMS app.
 */
package com.dev.obat24.transaction.tracking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class TrackingGrabActivity extends ApiSupportedActivity implements OnMapReadyCallback {
    public static final String INDICATOR_EXTRA_DELIVERY_ID              = "INDICATOR_EXTRA_DELIVERY_ID";

    /**
     * The two ids separate the first load, which draws pins and moves the camera, from later
     * updates, which only animate the driver marker.
     */
    private static final int INDICATOR_CALL_GET_STATUS                  = 0x01;
    private static final int INDICATOR_CALL_UPDATE_STATUS               = 0x02;

    /**
     * map stays null until onMapReady runs; driverMarker is set only in setPosition when a driver
     * point exists.
     */
    GoogleMap map; Marker driverMarker; SupportMapFragment mapFragment;
    /**
     * builder lives for the whole screen, so each moveCamera widens the same bounds with every
     * point included so far.
     */
    LatLng driver, customer; LatLngBounds.Builder builder;
    TextView courierName, courierPhone, status; ImageView btnCall, btnMessage; Button btnUpdate;
    /**
     * paddingPin is the padding, in pixels, that newLatLngBounds keeps between the pins and the
     * map edges.
     */
    Toolbar toolbar; int paddingPin = 100;

    String deliveryId = "";
    /**
     * Stays empty until a response carries a non-empty courier_phone; both contact buttons check
     * it before starting an intent.
     */
    String phoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking_grab_activity);
        DebugUtils.getInstance().v("onCreate: TrackingGrabActivity");

        courierName = (TextView) findViewById(R.id.tracking_grab_activity_text_name);
        courierPhone = (TextView) findViewById(R.id.tracking_grab_activity_text_phone);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tracking_grab_activity_fragment);
        status = (TextView) findViewById(R.id.tracking_grab_activity_text_status);
        toolbar = (Toolbar) findViewById(R.id.tracking_grab_activity_toolbar);
        btnCall = (ImageView) findViewById(R.id.tracking_grab_activity_button_phone);
        btnMessage = (ImageView) findViewById(R.id.tracking_grab_activity_button_message);
        btnUpdate = (Button) findViewById(R.id.tracking_grab_activity_button_update);

        initToolbar(toolbar, "Lacak Pengiriman Grab");
        builder = new LatLngBounds.Builder();

        mapFragment.getMapAsync(this);

        if (getIntentExtra(getIntent(), INDICATOR_EXTRA_DELIVERY_ID, String.class)) {
            deliveryId = getIntent().getStringExtra(INDICATOR_EXTRA_DELIVERY_ID);
        }

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!phoneNumber.isEmpty()) {
                    dialPhoneNumber(phoneNumber);
                }
                else {
                    Toast.makeText(act(), "Driver phone not found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!phoneNumber.isEmpty()) {
                    sendMessage(phoneNumber);
                }
                else {
                    Toast.makeText(act(), "Driver phone not found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Updates are ignored until the map is ready, because animateMarker reads the
                // map's projection.
                if (map != null) {
                    setProgressDialog(INDICATOR_CALL_UPDATE_STATUS, getString(R.string.loading_title));
                    initApiCall(INDICATOR_CALL_UPDATE_STATUS);
                }
            }
        });

        setProgressDialog(INDICATOR_CALL_GET_STATUS, getString(R.string.loading_title));
        initApiCall(INDICATOR_CALL_GET_STATUS);
    }

    @Override
    protected Call<JsonObject> getCall(int INDICATOR_CALL_TYPE) {
        if (INDICATOR_CALL_TYPE == INDICATOR_CALL_GET_STATUS) {
            return getApiService().grabDeliveryStatus(deliveryId);
        }
        else if (INDICATOR_CALL_TYPE == INDICATOR_CALL_UPDATE_STATUS) {
            return getApiService().grabDeliveryStatus(deliveryId);
        }
        else { return super.getCall(INDICATOR_CALL_TYPE); }
    }

    @Override
    protected void doOnApiCallSuccess(int INDICATOR_CALL_TYPE, Response<JsonObject> response) {
        if (INDICATOR_CALL_TYPE == INDICATOR_CALL_GET_STATUS || INDICATOR_CALL_TYPE == INDICATOR_CALL_UPDATE_STATUS)
        {
            // The body is parsed and its data object is read; status, courier_name and
            // courier_phone are read with getAsString, so the response has to contain all three.
            JsonObject dataRespond = AppUtils.getInstance().gsonFormatter().fromJson(response.body(), JsonObject.class).get("data").getAsJsonObject();
            String statusRespond = dataRespond.get("status").getAsString();
            String courierNameRespond = dataRespond.get("courier_name").getAsString();
            String courierPhoneRespond = dataRespond.get("courier_phone").getAsString();

            if (courierNameRespond.isEmpty()) {
                courierNameRespond = "Driver not found";
            }

            // An empty phone only changes the shown text; phoneNumber keeps its previous value, so
            // the fallback text is never dialled.
            if (courierPhoneRespond.isEmpty()) {
                courierPhoneRespond = "Driver not found";
            }
            else {
                this.phoneNumber = courierPhoneRespond;
            }

            this.status.setText(statusRespond);
            this.courierName.setText(courierNameRespond);
            this.courierPhone.setText(courierPhoneRespond);

            // Courier coordinates are optional: only a non-null, non-empty object updates the
            // driver point, and otherwise the previous driver point is kept.
            if (dataRespond.has("courier")) {
                if (!dataRespond.get("courier").isJsonNull() && dataRespond.get("courier").isJsonObject()) {
                    JsonObject coordinate = dataRespond.get("courier").getAsJsonObject();

                    if (coordinate.size() > 0) {
                        double latitude = coordinate.get("latitude").getAsDouble();
                        double longitude = coordinate.get("longitude").getAsDouble();
                        LatLng latLng = new LatLng(latitude, longitude);
                        setLatLongDriver(latLng);
                    }
                }
            }

            // Only the first call reads the customer point and calls setPosition; an update
            // instead animates the existing driver marker to the latest driver point.
            if (INDICATOR_CALL_TYPE == INDICATOR_CALL_GET_STATUS && !dataRespond.get("customer").isJsonNull()) {
                JsonObject coordinate = dataRespond.get("customer").getAsJsonObject();

                if (coordinate.size() > 0) {
                    double latitude = coordinate.get("latitude").getAsDouble();
                    double longitude = coordinate.get("longitude").getAsDouble();
                    LatLng latLng = new LatLng(latitude, longitude);
                    setLatLongCustomer(latLng);
                }

                setPosition();
            }
            else if (driverMarker != null && driver != null) {
                animateMarker(driverMarker, driver, false);
            }
        }
        else { super.doOnApiCallSuccess(INDICATOR_CALL_TYPE, response); }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Covers the case where the status response came first: its points are stored, and the
        // pins are drawn now that a map exists.
        if (customer != null || driver != null) { setPosition(); }
    }

    private void setLatLongCustomer(LatLng location) {
        this.customer = location;
    }

    private void setLatLongDriver(LatLng location) {
        this.driver = location;
    }

    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        // Map marker icons need a bitmap, so the vector drawable is drawn onto an ARGB bitmap at
        // its intrinsic size.
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId); assert vectorDrawable != null;

        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(
                vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * With no map this does nothing; onMapReady calls it again after the response has stored its
     * points.
     */
    private void setPosition() {
        if (map == null) { return; }
        if (customer != null) {
            map.addMarker(new MarkerOptions()
                    .position(customer)
                    .icon(bitmapDescriptorFromVector(this, R.drawable.default_pin))
                    .title("Pasien")
            );
        }

        if (driver != null) {
            // Only the driver marker is kept, because later updates move it by animation.
            driverMarker = map.addMarker(new MarkerOptions()
                    .position(driver)
                    .icon(bitmapDescriptorFromVector(this, R.drawable.motorcycle_pin))
                    .title("Driver")
            );
        }

        moveCamera(map);
    }

    private void moveCamera(GoogleMap map) {
        // Returns when there are no points, because the bounds are built only from points that
        // were included.
        if (customer == null && driver == null) { return; }
        if (customer != null) { builder.include(customer); }
        if (driver != null) { builder.include(driver); }

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), paddingPin));
    }

    private void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler(); final long start = SystemClock.uptimeMillis();

        Projection proj = map.getProjection();

        // The marker's current position is the start point of the animation.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final Interpolator interpolator = new LinearInterpolator();
        final int duration = 500;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Blends linearly from start to target over 500 ms. For example, at 250 ms t is
                // 0.5, so the marker sits at the midpoint; the step repeats every 16 ms until t
                // reaches 1.
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
                else {
                    // This screen always passes false, so the marker ends up visible at its
                    // target.
                    if (hideMarker) {
                        marker.setVisible(false);
                    }
                    else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    private void dialPhoneNumber(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));

        // Only start the dialer if an app can handle the intent.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void sendMessage(String phoneNumber) {
        // An sms URI with the number as its scheme-specific part opens a message composer
        // addressed to that number; like dialing, it starts only if some app can handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
