package com.dev.obat24.map;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reverse-geocodes one Location and reports through the ResultReceiver passed in the intent.
 * Success sends result code 1 with the joined address; any failure sends 0 with an error key.
 */
public class FetchAddressIntentService extends IntentService {
    private static final String TAG = "FetchAddressIS";
    protected ResultReceiver receiver;

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundForBugFix();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundForBugFix();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On API 26 and later, this creates the notification channel and puts the service in the
     * foreground with id 1 and an empty notification. On older versions it does nothing. It runs
     * from both onCreate and onStartCommand, so every start request goes through it.
     */
    private void startForegroundForBugFix() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "k24klik_channel_01";
            String channelName = "K24Klik main channel";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(chan);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle("").setContentText("").build();
            startForeground(1, notification);
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the receiver field is
     * replaced for each request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";
        /*
         * Retrieve the ResultReceiver passed by the caller
         * and use it to send the address back.
         */
        receiver = intent.getParcelableExtra("MAP_API_RECEIVER");

        // Check if receiver was properly registered.
        if (receiver == null) {
            DebugUtils.getInstance().v(TAG +":: "+"No receiver received. There is nowhere to send the results.");
            // Without a receiver nothing can be reported, so the request is dropped.
            return;
        }

        // Get the location passed to this service through an extra.
        Location location = (Location)intent.getParcelableExtra("MAP_API_LOCATION_DATA_EXTRA");

        if (location == null) {
            errorMessage = "no_location_data_provided";
            DebugUtils.getInstance().v(TAG +":: "+errorMessage);
            deliverResultToReceiver(0, errorMessage, null);
            return;
        }
        DebugUtils.getInstance().v(TAG +":: onHandleIntent: "+location.getLatitude() + " | " + location.getLongitude());

        // Errors could still arise from using the Geocoder (for example, if there is no
        // connectivity, or if the Geocoder is given illegal location data). Or, the Geocoder may
        // simply not have an address for a location. In all these cases, we communicate with the
        // receiver using a resultCode indicating failure. If an address is found, we use a
        // resultCode indicating success.
        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(this, AppUtils.getInstance().getLocale());
        try {
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    // Get just a single address.
                    1);
            DebugUtils.getInstance().v(TAG +":: onHandleIntent: geocoder.getfromlocation "+(addresses == null ? 0 : addresses.size()));
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "service_not_available";
            DebugUtils.getInstance().v(TAG +":: error map ini "+errorMessage+": "+ ioException.getMessage());
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "invalid_lat_long_used";
            DebugUtils.getInstance().v(TAG +":: "+errorMessage +". Latitude = "
                    + location.getLatitude() + ", Longitude = " +
                    location.getLongitude()+": " + illegalArgumentException.getMessage());
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size()  == 0) {
            // An error key set by a caught exception takes priority. no_address_found is used only
            // when the lookup returned nothing without throwing.
            if (errorMessage.isEmpty()) {
                errorMessage = "no_address_found";
                DebugUtils.getInstance().v(TAG +":: "+errorMessage);
            }
            deliverResultToReceiver(0, errorMessage, null);
        } else {
            DebugUtils.getInstance().v(TAG +":: address found size "+addresses.size());
            // At most one result was requested, so this is the only candidate.
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();

            // Fetch the address lines using getAddressLine,
            // join them, and send them to the thread.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) addressFragments.add(address.getAddressLine(i));

            // The lines are joined with ", ". The full Address is sent too, for callers that need
            // structured fields.
            deliverResultToReceiver(1, TextUtils.join(", ", addressFragments), address);
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverResultToReceiver(int resultCode, String message, Address address) {
        // The full address is stored even when it is null. The area, city and street keys are
        // added only when an address was found. Any exception while sending is logged and dropped,
        // so it cannot crash the worker thread.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("MAP_API_RESULT_DATA_KEY", message);
            bundle.putParcelable("MAP_API_LOCATION_DATA_FULL", address);
            if (address != null) {
                bundle.putString("MAP_API_LOCATION_DATA_AREA", address.getSubLocality());
                bundle.putString("MAP_API_LOCATION_DATA_CITY", address.getLocality());
                bundle.putString("MAP_API_LOCATION_DATA_STREET", address.getAddressLine(0));
            }
            receiver.send(resultCode, bundle);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
