/*
 * Shows one outlet on a map from values passed in the launching Intent and lets the user open a
 * maps URL for directions. onCreate needs all eight extras and a nonzero outlet position, or it
 * finishes; it then requests the map asynchronously, checks Google Play services, offers the
 * location settings and builds a GoogleApiClient for location services. onMapReady places a marker
 * and moves the camera to the outlet, while onStart and onStop connect and disconnect the client
 * and onConnected starts location updates. Coordinates, address, phone and shipping text live in
 * fields that onCreate fills and that the click listener and the map callback read later.
 */
package com.dev.obat24.outlet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class OutletMapActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {
    /**
     * Intent extra keys a caller must all set before starting this activity; onCreate finishes at
     * once if the presence check on any of them fails.
     */
    public static final String INDICATOR_EXTRA_NAME = "INDICATOR_EXTRA_NAME";
    public static final String INDICATOR_EXTRA_LATITUDE = "INDICATOR_EXTRA_LATITUDE";
    public static final String INDICATOR_EXTRA_LONGITUDE = "INDICATOR_EXTRA_LONGITUDE";
    public static final String INDICATOR_EXTRA_ADDRESS = "INDICATOR_EXTRA_ADDRESS";
    public static final String INDICATOR_EXTRA_TELP = "INDICATOR_EXTRA_TELP";
    public static final String INDICATOR_EXTRA_SHIPPING = "INDICATOR_EXTRA_SHIPPING";

    /**
     * Second coordinate pair, used as either the start or the end of the maps route, depending on
     * the shipping value.
     */
    public static final String INDICATOR_EXTRA_PASIEN_LATITUDE = "INDICATOR_EXTRA_PASIEN_LATITUDE";
    public static final String INDICATOR_EXTRA_PASIEN_LONGITUDE= "INDICATOR_EXTRA_PASIEN_LONGITUDE";


    /**
     * Zoom and tilt applied whenever the camera is moved, both in onMapReady and in changeMap.
     */
    private final float DEFAULT_ZOOM=15;
    private final float DEFAULT_TILT=0;
    SupportMapFragment supportMapFragment;
    GoogleMap googleMap;
    GoogleApiClient googleApiClient;
    TextView textViewAddress,phoneOutlet;
    String address,telephone,shipping,parseText;
    ImageView linkButton;
    /**
     * Boxed values compared against 0 by unboxing; they are assigned in onCreate before
     * getMapAsync is called, so onMapReady always sees them set.
     */
    Double latitude,longitude,pasienLat,pasienLong;
    @Override
    public String getTag() {
        return "OutletMapActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outlet_map_activity);

        // The checks are joined with &&, so evaluation stops at the first false result and the
        // else branch at the bottom closes the activity.
        if(
                    getIntentExtra(INDICATOR_EXTRA_NAME,String.class)
                &&  getIntentExtra(INDICATOR_EXTRA_LATITUDE,float.class)
                &&  getIntentExtra(INDICATOR_EXTRA_LONGITUDE,float.class)
                &&  getIntentExtra(INDICATOR_EXTRA_ADDRESS,String.class)
                &&  getIntentExtra(INDICATOR_EXTRA_TELP,String.class)
                &&  getIntentExtra(INDICATOR_EXTRA_PASIEN_LATITUDE,float.class)
                &&  getIntentExtra(INDICATOR_EXTRA_PASIEN_LONGITUDE,float.class)
                &&  getIntentExtra(INDICATOR_EXTRA_SHIPPING,String.class)
                )
        {
            // Read with 0 as the fallback, so a key that holds no double value reads as 0, which
            // the next check treats as having no position.
            latitude = getIntent().getDoubleExtra(INDICATOR_EXTRA_LATITUDE, 0);
            longitude = getIntent().getDoubleExtra(INDICATOR_EXTRA_LONGITUDE, 0);
            pasienLat = getIntent().getDoubleExtra(INDICATOR_EXTRA_PASIEN_LATITUDE, 0);
            pasienLong = getIntent().getDoubleExtra(INDICATOR_EXTRA_PASIEN_LONGITUDE, 0);

            // A zero outlet latitude or longitude ends the activity, so the map and the location
            // client are never set up without an outlet position.
            if(latitude != 0 && longitude != 0)
            {
                supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.outlet_map_activity_fragment_main);
                // onMapReady is called back on this activity once the map is available; it reads
                // the coordinate fields assigned just above.
                supportMapFragment.getMapAsync(this);


                // Location support is set up only when Play services are usable; otherwise an
                // alert whose OK button finishes the activity is shown instead.
                if (checkPlayServices())
                {
                    // When location is off, the user is offered the system location settings
                    // screen, but setup continues either way and Cancel just dismisses the dialog.
                    if(!isLocationEnabled())
                    {
                        DebugUtils.getInstance().v(getTag(), "onCreate: location is not enabled");
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setMessage(getString(R.string.location_not_enabled))
                                .setPositiveButton(getString(R.string.open_location_setting), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .show();
                    }
                    // The client is only built here; it is connected in onStart, which runs after
                    // onCreate returns.
                    googleApiClient = new GoogleApiClient.Builder(this)
                            .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                            .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                            .addApi(LocationServices.API)
                            .build();
                }else
                {
                    DebugUtils.getInstance().v(getTag(), "onCreate: check play service fail");
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage(getString(R.string.location_not_supported)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                }
                final Toolbar toolbar = (Toolbar) findViewById(R.id.outlet_map_activity_layout_toolbar);
                setSupportActionBar(toolbar);
                if(getSupportActionBar()!=null){
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    // Title comes from the name extra, which the presence check above has already
                    // required.
                    getSupportActionBar().setTitle(getIntent().getStringExtra(INDICATOR_EXTRA_NAME));

                }

                address = getIntent().getStringExtra(INDICATOR_EXTRA_ADDRESS);
                telephone = getIntent().getStringExtra(INDICATOR_EXTRA_TELP);
                shipping = getIntent().getStringExtra(INDICATOR_EXTRA_SHIPPING);

                textViewAddress        = (TextView) findViewById(R.id.outlet_detail_alamat);
                phoneOutlet         = (TextView) findViewById(R.id.outlet_no_telp);
                linkButton          = (ImageView) findViewById(R.id.outlet_link_map);

                if(address != null || address != "")
                {
                    // Shows the address and wires the link button that builds a maps URL from the
                    // stored coordinates.
                    textViewAddress.setText(address);

                    linkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // link to google map

                            if(shipping.equals("AMBIL DI APOTEK"))
                            {
                                // When the shipping value equals "AMBIL DI APOTEK", the URL
                                // carries only a destination, the outlet position.
                                parseText   = "http://maps.google.com/maps?daddr="+latitude+","+longitude+"";

                            } else if(shipping.equals("-"))
                            {
                                // For "-", the route runs from the second pair to the outlet; if
                                // either second coordinate is 0 it falls back to the outlet-only
                                // URL, e.g. a second latitude of 0.0 gives daddr=lat,lng with no
                                // saddr.
                                parseText   = "http://maps.google.com/maps?saddr="+pasienLat+","+pasienLong+"&daddr="+latitude+","+longitude+"";
                                if(pasienLat == 0 || pasienLong == 0)
                                {
                                    parseText   = "http://maps.google.com/maps?daddr="+latitude+","+longitude+"";
                                }
                            } else {
                                // Any other shipping value reverses the direction: the outlet is
                                // the start and the second pair the destination, with the same
                                // fallback when either second coordinate is 0.
                                parseText   = "http://maps.google.com/maps?saddr="+latitude+","+longitude+"&daddr="+pasienLat+","+pasienLong+"";
                                if(pasienLat == 0 || pasienLong == 0)
                                {
                                    parseText   = "http://maps.google.com/maps?daddr="+latitude+","+longitude+"";
                                }
                            }

                            // Hands the URL to whatever app handles ACTION_VIEW for it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parseText));
                            startActivity(intent);
                        }
                    });
                }
                // The phone view is set only for a non-empty number, so otherwise it keeps its
                // layout text.
                if(telephone != null && !telephone.isEmpty())
                    phoneOutlet.setText(telephone);
            } else finish();
        } else finish();
    }

    @Override
    protected boolean checkPlayServices() {
        // Returns true only when the availability check reports SUCCESS; for a recoverable error
        // it first shows Play services' own error dialog with request code 0, so the caller's
        // alert in onCreate can appear alongside it.
        int googlePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayServices != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayServices)) {
                GooglePlayServicesUtil.getErrorDialog(googlePlayServices, this, 0).show();
            } else {
                DebugUtils.getInstance().v("ERROR: PlayServices not recoverable");
            }
            return false;
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so that changeMap and onDestroy can reach the map; the padding converts 0 dp on
        // every side.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.setPadding(AppUtils.getInstance().dpToPx(act(), 0),
                AppUtils.getInstance().dpToPx(act(), 0),
                AppUtils.getInstance().dpToPx(act(), 0),
                AppUtils.getInstance().dpToPx(act(), 0));


        // Marks the outlet and animates the camera to it at the default zoom and tilt.
        if(latitude != 0 && longitude != 0) {
            this.googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
            this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(new LatLng(latitude, longitude))
                            .zoom(DEFAULT_ZOOM)
                            .tilt(DEFAULT_TILT)
                            .build()));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested only when fine or coarse location permission is already granted;
        // nothing here asks the user for permission.
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                LocationRequest locationRequest = new LocationRequest();
                // With PRIORITY_NO_POWER the client gets a location only when another request
                // produces one; updates are delivered to onLocationChanged on this activity.
                locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Tries to reconnect on the same client when the connection is suspended.
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection leaves the screen as if the user pressed Back.
        onBackPressed();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Exceptions from connecting are caught and printed, so the activity keeps running without
        // location updates.
        try {
            googleApiClient.connect();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Disconnects only a client that exists and is connected, so this is a no-op when Play
        // services were unavailable.
        if(googleApiClient != null && googleApiClient.isConnected()) googleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Moves the camera to the given location at the default zoom and tilt; it does nothing until
     * onMapReady has stored the map.
     */
    private void changeMap(Location location) {
        if(googleMap!= null){
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(DEFAULT_ZOOM)
                    .tilt(DEFAULT_TILT)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the lifecycle call to the map fragment when one was looked up in onCreate.
        if(supportMapFragment!=null)
            supportMapFragment.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(supportMapFragment!=null)
            supportMapFragment.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the marker and any other overlays from the map on destroy.
        if(googleMap!=null) googleMap.clear();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes the low-memory signal to the map fragment, then asks the runtime for a garbage
        // collection.
        if(supportMapFragment!=null)
            supportMapFragment.onLowMemory();
        System.gc();
    }

}
