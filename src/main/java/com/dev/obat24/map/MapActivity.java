/*
 * Lets the user choose a location by moving a map camera, then turns that point into country,
 * province, city and district ids and returns them to the caller. Camera movement drives reverse
 * geocoding: whenever the camera settles, its centre is sent to FetchAddressIntentService, and the
 * Address that comes back through AddressResultReceiver becomes the text of the save request.
 * Saving starts two independent lookups, GetDetailAsync and the backend call with indicator 981.
 * Each lookup sets its own done flag, and only when both flags are true does showCompletionDialog
 * open MapCompletionDialog. That dialog's result is copied onto this activity's own launching
 * intent, which is returned through setResult.
 */
package com.dev.obat24.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.map.geo.DelayAutoCompleteTextView;
import com.dev.obat24.map.geo.GeoAutoCompleteAdapter;
import com.dev.obat24.map.geo.GeoSearchResult;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Serves as the GoogleApiClient callbacks, the location listener and the map-ready callback. The
 * map arrives later through getMapAsync, and the client is built only when Play services are
 * available, so code that touches googleMap or googleApiClient has to allow for null.
 */
public class MapActivity extends ApiSupportedActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        OnMapReadyCallback {
    /**
     * Keys under which the final selection is put on this activity's own launch intent before
     * setResult(RESULT_OK, getIntent()).
     */
    public static final String EXTRA_RESULT_LAT_LNG = "EXTRA_RESULT_LAT_LNG";
    public static final String EXTRA_RESULT_COUNTRY = "EXTRA_RESULT_COUNTRY";
    public static final String EXTRA_RESULT_PROVINCE = "EXTRA_RESULT_PROVINCE";
    public static final String EXTRA_RESULT_CITY = "EXTRA_RESULT_CITY";
    public static final String EXTRA_RESULT_DISTRICT = "EXTRA_RESULT_DISTRICT";
    public static final String EXTRA_RESULT_VILLAGE = "EXTRA_RESULT_VILLAGE";
    public static final String EXTRA_RESULT_ZIP_CODE = "EXTRA_RESULT_ZIP_CODE";
    public static final String EXTRA_RESULT_ADDRESS_NOTE = "EXTRA_RESULT_ADDRESS_NOTE";
    /**
     * Boolean extra; when set, onMapReady shows the checkout step indicator, otherwise it hides
     * it.
     */
    public static final String EXTRA_MAP_ACTIVITY_IS_CHECKOUT = "EXTRA_MAP_ACTIVITY_IS_CHECKOUT";

    /**
     * Codes sent as EXTRA_MAP_INCOMPLETE_LEVEL. showCompletionDialog picks the first missing level
     * among province, city and district, and uses the village code when all three are present.
     */
    public static final int INVALID_LEVEL_COUNTRY = 997;
    public static final int INVALID_LEVEL_PROVINCE = 996;
    public static final int INVALID_LEVEL_CITY = 995;
    public static final int INVALID_LEVEL_DISTRICT = 994;
    public static final int INVALID_LEVEL_VILLAGE = 993;
    public static final int INVALID_LEVEL_ADDRESS_NOTE = 992;

    /**
     * Request code of the completion dialog; onActivityResult matches it to separate that result
     * from those handled by the base class.
     */
    protected static final int INDICATOR_INTENT_COMPLETION_DIALOG = 93;

    /**
     * City zoom is used whenever the camera goes to a concrete point (profile address, device fix,
     * last location); country zoom is used only for the default view.
     */
    private final float ZOOM_CITY = 15f; // for city level
    private final float ZOOM_COUNTRY = 4f; // for country level
    private final float TILT = 0;

    // UI
    SupportMapFragment mapFragment;
    View mapPin;
    DelayAutoCompleteTextView searchView;
    View     searchClearButton,
             zoomControls,
             checkoutStepIndicator;
    Button saveButton;

    // Helper
    GoogleMap googleMap;
    /**
     * Stays null when Play services are unavailable, because buildGoogleApiClient runs only in
     * that branch of onCreate.
     */
    GoogleApiClient googleApiClient;
    /**
     * address is the latest reverse-geocoded Address of the camera centre; AddressResultReceiver
     * writes it and getAddressList reads it. addressInitial is the profile address geocoded in
     * onCreate and only decides the first camera position.
     */
    protected Address address, addressInitial;
    private boolean isCheckoutAddress = false;
    /**
     * Camera target captured on save. GetDetailAsync gets this value when started, getCall reads
     * it when building request 981, and onActivityResult returns it.
     */
    protected LatLng resultLatLng;
    private FusedLocationProviderClient mFusedLocationClient;
    private LatLng centerLatLong;
    /**
     * Built with a Handler created on the main thread in onCreate, so service results are
     * delivered on the main thread.
     */
    private AddressResultReceiver addressResultReceiver;
    /**
     * Most recent intent sent to the address service, kept so that the next request can stop the
     * service before starting again.
     */
    Intent fetchAddressIntent = null;

    /**
     * Becomes true 100 ms after onCreate posts its delayed runnable.
     */
    boolean allowShowSnackBar = false;

    @Override
    public String getTag() {
        return "MapActivity";
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);
        DebugUtils.getInstance().v("onCreate: MapActivity");
        // This is the new interface for getting the Fused Location
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // The result of getIntentExtra for this key is used directly as the checkout flag.
        isCheckoutAddress = getIntentExtra(EXTRA_MAP_ACTIVITY_IS_CHECKOUT, Boolean.class);

        // check if user change his address then get LatLong
        if (getIntentExtra("EXTRA_PROFIL_ALAMAT_CHANGE", String.class)) {
            Geocoder geocoder = new Geocoder(act());
            try {
                List<Address> addresses = geocoder.getFromLocationName(
                        getIntent().getStringExtra("EXTRA_PROFIL_ALAMAT_CHANGE"), 1);
                if (addresses != null && addresses.size() > 0) {
                    DebugUtils.getInstance().v(getTag(), "onCreate: found address " + addresses.get(0));
                    addressInitial = addresses.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.map_activity_toolbar);
        findViewById(R.id.map_activity_parent);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_activity_fragment);
        mapPin = findViewById(R.id.map_activity_pin);
        searchView = (DelayAutoCompleteTextView) findViewById(R.id.map_activity_search);
        searchClearButton = findViewById(R.id.map_activity_search_button_clear);
        saveButton = (Button)findViewById(R.id.map_activity_save);
        checkoutStepIndicator = findViewById(R.id.map_activity_checkout_step_indicator);
        // Looks up a child of the map fragment's view by a fixed numeric id. onMapReady moves it
        // only if it was found and its layout params are RelativeLayout ones.
        zoomControls = mapFragment.getView().findViewById(0x1);

        initToolbar(toolbar, getString(R.string.map_title));

        // onMapReady is called later, so googleMap is still null for the rest of onCreate.
        mapFragment.getMapAsync(this);

        // get address go for geo api
        addressResultReceiver = new AddressResultReceiver(new Handler());

        // check availability of play services
        if (checkPlayServices()) {
            // check location is enabled or not
            if (!isLocationEnabled()) {
                DebugUtils.getInstance().v(getTag(), "onCreate: location is not enabled");
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.location_not_enabled))
                        .setPositiveButton(getString(R.string.open_location_setting), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                MapActivity.this.startActivity(intent);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
            }

            // Building the GoogleApi client
            buildGoogleApiClient();
        } else {
            DebugUtils.getInstance().v(getTag(), "onCreate: check play service fail");
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.location_not_supported))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MapActivity.this.finish();
                        }
                    })
                    .show();
        }

        // Suggestions start after two typed characters.
        searchView.setThreshold(2);
        searchView.setAdapter(new GeoAutoCompleteAdapter(this));
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                GeoSearchResult result = (GeoSearchResult) av.getItemAtPosition(position);
                // The picked suggestion's id goes to GetLatLngAsync, which moves the camera when
                // its lookup returns.
                new GetLatLngAsync().execute(new String[] { result.getId() });
                searchView.setText(result.getDescription());
                // Lets the next camera-move-start keep autoCompleteText instead of clearing it, so
                // the picked text survives the camera animation and can later become the address
                // note.
                fromAutoComplete = true;
                autoCompleteText = result.getDisplay();
                // The keyboard is hidden only when some view has focus, because that view's window
                // token is needed.
                View current = act().getCurrentFocus();
                if (current != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
                }
            }
        });

        // listener for clear button
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the clear button visible exactly while the field holds text.
                LayoutUtils.getInstance().setVisibility(searchClearButton, editable.length() > 0);
            }
        });

        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MapActivity.this.searchView != null) {
                    MapActivity.this.searchView.setText("");
                }
            }
        });

        // listener for button save
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no map there is no camera target to save, so the click only logs.
                if (MapActivity.this.googleMap == null) {
                    DebugUtils.getInstance().v(MapActivity.this.getTag(), "googleMap object is null");
                } else if (MapActivity.this.act() != null && !MapActivity.this.act().isFinishing()
                        && MapActivity.this.act().getIntent() != null) {
                    // Captures the point under the camera at the moment of the click; later camera
                    // moves do not change what this save sends.
                    MapActivity.this.resultLatLng = MapActivity.this.googleMap.getCameraPosition().target;
                    // The detail lookup and the API call run at the same time. The dialog opens when
                    // both are done.
                    GetDetailAsync asyncTask = new GetDetailAsync();
                    asyncTask.execute(MapActivity.this.resultLatLng);

                    // The progress dialog and the API call share indicator 981, which getCall,
                    // doOnApiCallSuccess and doOnApiCallFail switch on.
                    MapActivity.this.setProgressDialog(981,
                            MapActivity.this.getString(R.string.map_completion_validating_progress));
                    MapActivity.this.initApiCall(981);
                } else {
                    DebugUtils.getInstance().v(MapActivity.this.getTag(), "onClick: act is finishing");
                }
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                allowShowSnackBar = true;
            }
        }, 100);
    }

    /**
     * Creating google api client object
     * */
    protected synchronized void buildGoogleApiClient() {
        // Registers this activity for connection events. The client is connected in onStart,
        // disconnected in onStop and reconnected in onConnectionSuspended.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Receives the single update requested in onMapReady and passes the newest fix to changeMap;
     * onDestroy removes it.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                Location location = locationList.get(locationList.size() - 1);
                changeMap(location);
            }
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        DebugUtils.getInstance().v(getTag(), "OnMapReady");
        // Stored first so that changeMap, the save button and both async tasks can use the map.
        this.googleMap = googleMap;

        // enable zoom control
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);

        // move google map zoom controls to the top left on map
        if (zoomControls != null && zoomControls.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) zoomControls.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Converts dp to pixels so the offsets keep their size on any screen density: 75 dp
            // from the top and a 10 dp right margin.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10f, getResources().getDisplayMetrics());
            layoutParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    75f, getResources().getDisplayMetrics()), px, 0);
        }

        this.googleMap.getUiSettings().setMapToolbarEnabled(false);

        // move google play services logo up
        int paddingLeft = AppUtils.getInstance().dpToPx(act(), 0);
        int paddingTop = AppUtils.getInstance().dpToPx(act(), 63);
        int paddingRight = AppUtils.getInstance().dpToPx(act(), 0);
        int paddingBottom = AppUtils.getInstance().dpToPx(act(), 60);
        googleMap.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        if (isCheckoutAddress) {
            checkoutStepIndicator.setVisibility(View.VISIBLE);
        } else {
            checkoutStepIndicator.setVisibility(View.GONE);
        }

        // Asks only for fine location, and only when neither fine nor coarse location is granted.
        // If either one is already granted, the my-location layer is turned on at once.
        if (ContextCompat.checkSelfPermission(act(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(act(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(act(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            onLocationPermissionGranted();
        }

        // A geocoded profile address opens at city zoom. Otherwise the map opens at country zoom
        // and asks for one location update; a later one would move the camera off the user's spot.
        if (addressInitial != null) {
            // move camera to user address
            this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(addressInitial.getLatitude(), addressInitial.getLongitude()))
                    .zoom(ZOOM_CITY)
                    .tilt(TILT)
                    .build()));
        } else {
            LatLng location = new LatLng(-1.754431, 118.603027); // Indonesia
            // move camera to Indonesia
            this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(location)
                    .zoom(ZOOM_COUNTRY)
                    .tilt(TILT)
                    .build()));

            try {
                // Balanced accuracy with a 2 * 60 * 1000 = 120000 ms interval. setNumUpdates(1)
                // ends the request after the first fix, which mLocationCallback passes to
                // changeMap.
                LocationRequest mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(2 * 60 * 1000);
                mLocationRequest.setFastestInterval(2 * 60 * 1000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                mLocationRequest.setNumUpdates(1);

                // Without location permission this call throws. The catch only logs, so the map
                // keeps the default view.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                        Looper.myLooper());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Setup some listeners for the Map Camera
        // When Map Camera Starts Moving
        this.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                // The first move after a picked suggestion keeps autoCompleteText; any other move
                // clears it. A note taken from the search box is therefore used only while the
                // camera stays where the suggestion put it.
                if (!MapActivity.this.fromAutoComplete) {
                    MapActivity.this.autoCompleteText = "";
                }
                MapActivity.this.fromAutoComplete = false;
            }
        });

        // When Map Camera Stops Moving
        this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                DebugUtils.getInstance().v("Camera position change " + MapActivity.this.googleMap.getCameraPosition());
                // Updated every time the camera settles, whether the user dragged it or code
                // animated it.
                MapActivity.this.centerLatLong = MapActivity.this.googleMap.getCameraPosition().target;
                // Removes any markers or shapes drawn on the map.
                MapActivity.this.googleMap.clear();
                try {
                    // Wraps the centre in a Location, which is the type startIntentService and the
                    // service extra take.
                    Location locationCenter = new Location("");
                    locationCenter.setLatitude(MapActivity.this.centerLatLong.latitude);
                    locationCenter.setLongitude(MapActivity.this.centerLatLong.longitude);
                    // Each settle starts a new reverse geocode, which first stops the previous
                    // request. The resulting Address reaches the address field through
                    // AddressResultReceiver.
                    MapActivity.this.startIntentService(locationCenter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request 1 is the fine-location request from onMapReady; a grant turns on the my-location
        // layer, and a denial asks for coarse location as request 2. A grant of request 2 also
        // turns the layer on. Any other code goes only to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   onLocationPermissionGranted();
               } else {
                    ActivityCompat.requestPermissions(act(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
               }
            }
            case 2: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onLocationPermissionGranted();
                }
            }
            // other 'case' lines to check for other
            // permissions this app might request
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rechecks the map and both permissions before enabling the layer, because
     * setMyLocationEnabled needs a granted location permission. If the map is null nothing is
     * enabled, and nothing retries later.
     */
    private void onLocationPermissionGranted() {
        // double check
        if (googleMap != null && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
    }

    protected void startIntentService(final Location location) {
        // cancel fetch if activity is finished
        if (act() == null || act().isFinishing()) {
            DebugUtils.getInstance().v(getTag(), "startIntentService: cancelled");
            return;
        }

        // Create an intent for passing to the intent service responsible for fetching the address.
        if (fetchAddressIntent != null) {
            stopService(fetchAddressIntent); // stop the last request
        }

        // Logs the coordinates that this request will geocode.
        DebugUtils.getInstance().v(getTag(), "startIntentService: " + location.getLatitude() + " | " + location.getLongitude());

        fetchAddressIntent = new Intent(act(), FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        fetchAddressIntent.putExtra("MAP_API_RECEIVER", addressResultReceiver);

        // Pass the location data as an extra to the service.
        fetchAddressIntent.putExtra("MAP_API_LOCATION_DATA_EXTRA", location);

        // The start is delayed by 6000 ms. The runnable reads the fetchAddressIntent field when it
        // fires, not when it is posted, so two calls within six seconds both end up starting the
        // newer intent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Start the service. If the service isn't already running, it is instantiated and started;
                // if it is running then it remains running.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(fetchAddressIntent);
                } else {
                    startService(fetchAddressIntent);
                }
            }
        }, 6000);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine location it asks again with request code 3. onRequestPermissionsResult has
        // no case for that code, so only the base class sees the answer.
        if (ContextCompat.checkSelfPermission(act(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(act(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        } else {
                    // A last known location recentres the camera at city zoom and starts a reverse
                    // geocode through changeMap; when it is null, the camera stays where it is.
                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // Got last known location. In some rare situations this can be null.
                                    DebugUtils.getInstance().v(getTag(), "last location " + location);
                                    if (location != null) {
                                        changeMap(location);
                                    }
                                }
                            });

            try {
                if (ContextCompat.checkSelfPermission(act(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(act(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                } else {
                    LocationRequest mLocationRequest = new LocationRequest();
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                    mLocationRequest.setExpirationDuration(1*60*1000);

                    LocationServices.getFusedLocationProviderClient(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugUtils.getInstance().v(getTag(), "Connection suspended");
        // Reconnects at once after a suspension.
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        DebugUtils.getInstance().v(getTag(), "onLocationChanged: ");
        // Null fixes are ignored. Exceptions from changeMap are logged, so one failing update does
        // not end the activity.
        if (location == null)
            return;

        try {
            changeMap(location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        DebugUtils.getInstance().v(getTag(), "onConnectionFailed: " + connectionResult.getErrorMessage());
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // googleApiClient is null when Play services were unavailable; the resulting exception
            // is caught here.
            googleApiClient.connect();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only a client that exists and is connected.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Animates to city zoom on the given point and starts a reverse geocode for it at once. When
     * the animation ends, the idle listener starts another geocode for the new centre, which stops
     * this one first.
     */
    private void changeMap(Location location) {

        DebugUtils.getInstance().v(getTag(), "Reaching map" + googleMap);

        if (googleMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(ZOOM_CITY)
                    .tilt(TILT).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            startIntentService(location);
        } else
            DebugUtils.getInstance().v("Unable create map");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears both done flags on every resume, including the return from the completion dialog,
        // so the next save must finish both lookups again before the dialog reopens.
        completionDialogApiRequestDone = false;
        completionDialogGoogleRequestDone = false;
        if (mapFragment != null) {
            mapFragment.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the one-shot update request in case it has not delivered yet.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            mapFragment.onLowMemory();
        }
        System.gc();
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        switch (indicator) {
            case 981: {
                // With no saved point, 981 falls through to the base class call.
                if (resultLatLng != null) {
                    String address = "";
                    // The last entry is checked with a case-insensitive substring test. For
                    // example, [Jl A, Bandung, Jawa Barat, 40111, Indonesia] becomes "Jl
                    // A|Bandung|Jawa Barat|40111|Indonesia", and a list ending in "Malaysia"
                    // becomes "|-|-|-|Malaysia". An empty list, before any reverse geocode has
                    // arrived, sends an empty string.
                    if (getAddressList().size() > 0) {
                        if (getAddressList().get(getAddressList().size() - 1).toLowerCase().contains("indonesia")) {
                            address = TextUtils.join("|", getAddressList());
                        } else {
                            address = "|-|-|-|" + getAddressList().get(getAddressList().size() - 1);
                        }

                    }
                    return getApiService().mapAddress(
                            address,
                            resultLatLng.latitude, resultLatLng.longitude
                    );
                }
            }
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallFail(int indicator, Response<JsonObject> response) {
        // A failed 981 response still counts as done when its body sets show_option_if_failed to
        // true, and the dialog is requested with options. In that case the id placeholders keep
        // their previous values. Any other failure goes to the base class and leaves the API flag
        // false, so the dialog does not open for this save.
        if (indicator == 981
                && response.body().has("show_option_if_failed")
                && !response.body().get("show_option_if_failed").isJsonNull()
                && response.body().get("show_option_if_failed").getAsBoolean()) {
            completionDialogApiRequestDone = true;
            showCompletionDialog(true);
        } else {
            super.doOnApiCallFail(indicator, response);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == 981) {
            // Each id is null unless the response holds a usable value for it;
            // validateAddressSegment decides.
            countryIdPlaceholder = validateAddressSegment(response, "id_country");
            provinceIdPlaceholder = validateAddressSegment(response, "id_province");
            cityIdPlaceholder = validateAddressSegment(response, "id_city");
            districtIdPlaceholder = validateAddressSegment(response, "id_district");
            villagePlaceholder = validateAddressSegment(response, "address");
            zipCodePlaceholder = validateAddressSegment(response, "zip_code");

            /***
             * Show options in the completion dialog only if:
             * 1. country id is 1
             * 2. province, city or district is missing
             * 3. the api response allows it
             */
            boolean showOptions = false;
            // Example: country "1", city null and the flag true gives options. Country "1" with
            // province, city and district all present gives none, whatever the flag says.
            if ("1".equals(countryIdPlaceholder)) {
                if (provinceIdPlaceholder == null || cityIdPlaceholder == null || districtIdPlaceholder == null)
                    showOptions =
                            response.body().has("show_option_if_failed")
                                    && !response.body().get("show_option_if_failed").isJsonNull()
                                    && response.body().get("show_option_if_failed").getAsBoolean();
            }

            // This flag must be set before showCompletionDialog, which does nothing until both
            // flags are true.
            completionDialogApiRequestDone = true;
            showCompletionDialog(showOptions);
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * The dialog can open only after both of these are true. Both are reset in onResume and when
     * the dialog is cancelled.
     */
    Boolean completionDialogApiRequestDone = false;
    Boolean completionDialogGoogleRequestDone = false;
    boolean completionDialogShowOptions = false;
    String countryIdPlaceholder, provinceIdPlaceholder,
            cityIdPlaceholder, districtIdPlaceholder, villagePlaceholder,
            zipCodePlaceholder, addressNotePlaceholder;

    /**
     * On RESULT_OK, province, city and district ids from the dialog replace the API values only
     * where getIntentExtra accepts them. Country, village and zip code always come from the 981
     * response. The note comes from the dialog, or is empty.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INDICATOR_INTENT_COMPLETION_DIALOG) {
            if (resultCode == RESULT_OK) {
                String provinceId = provinceIdPlaceholder;
                if (getIntentExtra(data, "EXTRA_MAP_RESULT_PROVINCE_ID", String.class)) {
                    provinceId = data.getStringExtra("EXTRA_MAP_RESULT_PROVINCE_ID");
                }

                String cityId = cityIdPlaceholder;
                if (getIntentExtra(data, "EXTRA_MAP_RESULT_CITY_ID", String.class)) {
                    cityId = data.getStringExtra("EXTRA_MAP_RESULT_CITY_ID");
                }

                String districtId = districtIdPlaceholder;
                if (getIntentExtra(data, "EXTRA_MAP_RESULT_DISTRICT_ID", String.class)) {
                    districtId = data.getStringExtra("EXTRA_MAP_RESULT_DISTRICT_ID");
                }

                String addressNote = "";
                if (data.hasExtra("EXTRA_MAP_RESULT_ADDRESS_NOTE")) {
                    addressNote = data.getStringExtra("EXTRA_MAP_RESULT_ADDRESS_NOTE");
                }

                // Writes the results onto the activity's own launching intent, then returns that
                // intent and finishes.
                getIntent().putExtra(EXTRA_RESULT_COUNTRY, countryIdPlaceholder);
                getIntent().putExtra(EXTRA_RESULT_PROVINCE, provinceId);
                getIntent().putExtra(EXTRA_RESULT_CITY, cityId);
                getIntent().putExtra(EXTRA_RESULT_DISTRICT, districtId);
                getIntent().putExtra(EXTRA_RESULT_VILLAGE, villagePlaceholder);
                getIntent().putExtra(EXTRA_RESULT_ZIP_CODE, zipCodePlaceholder);
                getIntent().putExtra(EXTRA_RESULT_ADDRESS_NOTE, addressNote);
                getIntent().putExtra(EXTRA_RESULT_LAT_LNG, resultLatLng);
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                // Any other result, such as backing out of the dialog, clears both flags and the
                // placeholders so that the next save starts fresh. The placeholders become empty
                // strings rather than null; a later successful 981 response sets them again.
                completionDialogApiRequestDone = false;
                completionDialogGoogleRequestDone = false;
                countryIdPlaceholder = "";
                provinceIdPlaceholder = "";
                cityIdPlaceholder = "";
                districtIdPlaceholder = "";
                villagePlaceholder = "";
                zipCodePlaceholder = "";
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Get address list for api call
     * @return List<String> of address
     */
    private List<String> getAddressList() {
        List<String> addresses = new ArrayList<>();
        if (address != null) {
            if (address.getMaxAddressLineIndex() > 0) {
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addresses.add(address.getAddressLine(i));
                }
            } else {
                // Null or empty fields are skipped, so the list can be shorter than six entries or
                // empty.
                if (address.getThoroughfare() != null && !address.getThoroughfare().isEmpty())
                    addresses.add(address.getThoroughfare());
                if (address.getLocality() != null && !address.getLocality().isEmpty())
                    addresses.add(address.getLocality());
                if (address.getSubAdminArea() != null && !address.getSubAdminArea().isEmpty())
                    addresses.add(address.getSubAdminArea());
                if (address.getAdminArea() != null && !address.getAdminArea().isEmpty())
                    addresses.add(address.getAdminArea());
                // The postal code comes before the country, so the last entry is the country name
                // that getCall checks.
                if (address.getPostalCode() != null && !address.getPostalCode().isEmpty())
                    addresses.add(address.getPostalCode());
                if (address.getCountryName() != null && !address.getCountryName().isEmpty())
                    addresses.add(address.getCountryName());
            }
        }

        return addresses;
    }

    /**
     * Validate address segment from api response
     * @param response api response
     * @param segment segment to check
     * @return null if segment is missing, empty, "null" or "0", else return the trimmed value of segment
     */
    private String validateAddressSegment(Response<JsonObject> response, String segment) {
        // The value is trimmed and then checked. " 32 " gives "32", a JSON number 32 gives "32",
        // and "0", "null", blanks or JSON null give null. A missing key also gives null.
        return response.body().has(segment)
                && !(response.body().get(segment) instanceof JsonNull)
                && response.body().get(segment) != null
                && !response.body().get(segment).getAsString().trim().isEmpty()
                && !response.body().get(segment).getAsString().trim().equals("null")
                && !response.body().get(segment).getAsString().trim().equals("0") ? response.body().get(segment).getAsString().trim() : null;
    }

    /**
     * Check completion status and show appropriate completion dialog.
     * Dialog will be showed once both the request from API and the one from Google map are done
     * @param showOptions show options or not
     */
    private void showCompletionDialog(boolean showOptions) {
        // The API result handlers and the detail lookup call this; whichever finishes last opens
        // the dialog, with the options the API result gave. Lookup values that are still null go
        // into the extras as null.
        completionDialogShowOptions = showOptions;
        // Does nothing until both flags are true. The stored options flag is what lets the call
        // that comes last reuse the API's choice.
        if (completionDialogApiRequestDone && completionDialogGoogleRequestDone) {
            countryIdPlaceholder = "1"; // country is always set to 1

            int incompleteLevel;
            // Example: province "12" and city null give 995, with "12" sent as the top-level
            // value. When all three ids are present, the code is 993 and no top-level value is
            // sent.
            if (provinceIdPlaceholder == null) {
                incompleteLevel = MapActivity.INVALID_LEVEL_PROVINCE;
            } else if (cityIdPlaceholder == null) {
                incompleteLevel = MapActivity.INVALID_LEVEL_CITY;
            } else if (districtIdPlaceholder == null) {
                incompleteLevel = MapActivity.INVALID_LEVEL_DISTRICT;
            } else {
                incompleteLevel = MapActivity.INVALID_LEVEL_VILLAGE;
            }

            Intent completionDialog = new Intent(act(), MapCompletionDialog.class);
            completionDialog.putExtra("EXTRA_MAP_SHOW_VILLAGE_AND_NOTE", true);
            // The village text is the 981 response's address field.
            completionDialog.putExtra("EXTRA_MAP_VILLAGE_TEXT", villagePlaceholder);
            completionDialog.putExtra("EXTRA_MAP_INCOMPLETE_LEVEL", incompleteLevel);
            if (incompleteLevel == MapActivity.INVALID_LEVEL_CITY) {
                completionDialog.putExtra("EXTRA_MAP_TOP_LEVEL_VALUE", provinceIdPlaceholder);
            } else if (incompleteLevel == MapActivity.INVALID_LEVEL_DISTRICT) {
                completionDialog.putExtra("EXTRA_MAP_TOP_LEVEL_VALUE", cityIdPlaceholder);
            }
            completionDialog.putExtra("INDICATOR_EXTRA_COUNTRY", countryIdPlaceholder);
            completionDialog.putExtra("INDICATOR_EXTRA_PROVINCE", provinceIdPlaceholder);
            completionDialog.putExtra("INDICATOR_EXTRA_CITY", cityIdPlaceholder);
            completionDialog.putExtra("INDICATOR_EXTRA_DISTRICT", districtIdPlaceholder);
            // The note is the one built by GetDetailAsync.
            completionDialog.putExtra("EXTRA_MAP_VILLAGE_NOTE_TEXT", addressNotePlaceholder);
            completionDialog.putExtra("SHOW_OPTIONS", showOptions);

            DebugUtils.getInstance().v(getTag(), "to completion dialog: " + countryIdPlaceholder + " | " + provinceIdPlaceholder + " | " + cityIdPlaceholder + " | " + districtIdPlaceholder + "|" + addressNotePlaceholder);
            // onActivityResult handles the answer under INDICATOR_INTENT_COMPLETION_DIALOG.
            startActivityForResult(completionDialog, INDICATOR_INTENT_COMPLETION_DIALOG);
        }
    }

    /**
     * Resolves the address text of a picked suggestion to coordinates and moves the camera there.
     */
    public class GetLatLngAsync extends AsyncTask<String, Void, LatLng> {

        @Override
        protected LatLng doInBackground(String... strings) {
            LatLng result = null;
            // The argument is the picked suggestion's id, passed from the item click listener.
            String placeId = strings[0];

            try {
                // The URL comes from AppUtils for the id, with a key appended that DebugUtils
                // derives from a string resource.
                String geoApiUrl = AppUtils.getInstance().urlMapGetLatLng(placeId)
                            + "&key=" + DebugUtils.getInstance().doMagic(getString(R.string.google_maps_key_encoded));
                URL url = new URL(geoApiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Read and connect timeouts are 30 s each. Any status other than 200 skips parsing
                // and returns null.
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStreamReader streamReader = new InputStreamReader(conn.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(streamReader);

                    String stringJson = "";
                    String sCurrentLine;
                    while ((sCurrentLine = bufferedReader.readLine()) != null) {
                        // Lines are joined without separators before the whole body is parsed as
                        // one JSON object.
                        stringJson += sCurrentLine;
                    }

                    JSONObject jsonObject = new JSONObject(stringJson);
                    // org.json's get throws when "results" is missing, and isNull(0) is true for
                    // an empty array. An empty list therefore yields null here, and a missing one
                    // ends in the catch; either way null reaches onPostExecute.
                    if (jsonObject.get("results") != null
                            && !((JSONArray) jsonObject.get("results")).isNull(0)
                            && ((JSONArray) jsonObject.get("results")).getJSONObject(0) != null) {
                        Double geo_lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                        Double geo_lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                        result = new LatLng(geo_lat, geo_lng);
                    }
                } else {
                    DebugUtils.getInstance().v("response http not ok");
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugUtils.getInstance().e(getTag(), "convert lat long: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(LatLng result) {
            super.onPostExecute(result);
            // Only the target changes; the current zoom and tilt are kept. On null, the camera is
            // left alone.
            if (result != null && googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder().target(result)
                        .zoom(googleMap.getCameraPosition().zoom)
                        .tilt(googleMap.getCameraPosition().tilt).build()
                ));
            } else {
                DebugUtils.getInstance().v(getTag(), "latlng or googleMap object is null");
            }
        }
    }

    /**
     * Reverse lookup of the saved point, run alongside the 981 call; it turns the first result's
     * address components into the address note and then marks its half of the dialog condition
     * done.
     */
    public class GetDetailAsync extends AsyncTask<LatLng, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(LatLng... latLngs) {
            JSONArray result = null;
            // Missing or null input returns null without a request; onPostExecute still marks the
            // lookup done.
            if (latLngs.length == 0)
                return result;

            LatLng latLng = latLngs[0];
            if (latLng == null)
                return result;

            try {
                String geoApiUrl = AppUtils.getInstance().urlMapGetDetail(latLng)
                            + "&key=" + DebugUtils.getInstance().doMagic(getString(R.string.google_maps_key_encoded));
                URL url = new URL(geoApiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStreamReader streamReader = new InputStreamReader(conn.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(streamReader);

                    String stringJson = "";
                    String sCurrentLine;
                    while ((sCurrentLine = bufferedReader.readLine()) != null) {
                        stringJson += sCurrentLine;
                    }

                    JSONObject jsonObject = new JSONObject(stringJson);
                    // Keeps only the first result's address_components. A missing or empty results
                    // array throws, is caught, and null is returned.
                    result = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getJSONArray("address_components");
                } else {
                    DebugUtils.getInstance().v("response http not ok");
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugUtils.getInstance().e(getTag(), "convert lat long: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONArray objResults) {
            super.onPostExecute(objResults);
            // The note is rebuilt from scratch for every save.
            addressNotePlaceholder = "";

            if (objResults != null) {
                try {
                    for (int i = 0; i < objResults.length(); i++) {
                        JSONObject mainJsonObject = objResults.getJSONObject(i);

                        String address = mainJsonObject.getString("long_name");
                        // A blank or "null" name stops the whole scan, so components after it are
                        // never considered.
                        if (address == null || address.isEmpty() || address.toLowerCase().equals("null"))
                            break;

                        JSONArray jsonType = mainJsonObject.getJSONArray("types");
                        for (int j = 0; j < jsonType.length(); j++) {
                            // scan data from specified address level
                            if ("route|street_address|intersection|administrative_area_level_4|administrative_area_level_4|"
                                    .contains(jsonType.getString(j) + "|")) {
                                addressNotePlaceholder += address + ", ";
                                break;
                            }
                        }
                    }

                    // eliminate unwanted data
                    addressNotePlaceholder = addressNotePlaceholder.replaceAll(", $", "");
                    // After the trailing separator is cut, "Unnamed Road" is removed with and
                    // without its separator. "Unnamed Road, Cibeunying" becomes "Cibeunying", and
                    // a note that was only "Unnamed Road" becomes empty.
                    addressNotePlaceholder = addressNotePlaceholder.replaceAll(Pattern.quote("Unnamed Road, "), "");
                    addressNotePlaceholder = addressNotePlaceholder.replaceAll(Pattern.quote("Unnamed Road"), "");
                    // A pick still in force replaces the built note with the first line of its
                    // display text. "Line one\nLine two" gives "Line one", and a single-line
                    // display is used whole.
                    if (!autoCompleteText.isEmpty()) {
                        String reverseText = "";
                        String[] tmp = autoCompleteText.split("\n");
                        if (tmp.length > 1) {
                            reverseText = tmp[0];
                        } else {
                            reverseText = autoCompleteText;
                        }
                        addressNotePlaceholder = reverseText;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Marked done even when the lookup failed, so the dialog can still open with an empty
            // note.
            completionDialogGoogleRequestDone = true;
            showCompletionDialog(completionDialogShowOptions);
        }
    }

    @SuppressLint("ParcelCreator")
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            DebugUtils.getInstance().v(getTag(), "onReceiveResult: " + resultCode + " | " + resultData);
            address = (Address) resultData.getParcelable("MAP_API_LOCATION_DATA_FULL");
        }
    }

    /**
     * A suggestion pick sets both fields. The camera-move listener clears the text on the next
     * move the pick did not cause, and GetDetailAsync uses the text as the address note while it
     * is non-empty.
     */
    boolean fromAutoComplete = false;
    String autoCompleteText = "";
}
