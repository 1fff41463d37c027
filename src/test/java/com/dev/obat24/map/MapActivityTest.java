package com.dev.obat24.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.base.object.SpinnerOption;
import com.dev.obat24.medicall.MedicallFormActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An address picked on the map (from the Medicall form's address field: country, the map's
 * pin or a search suggestion, the completion dialog) and the pickup outlet of an order on a
 * map with directions.
 */
public class MapActivityTest extends AppTest {

    private SQLiteDatabaseHelper db;

    @Before
    public void firstStart() {
        db = logIn(101);
        db.fillLocationData(RuntimeEnvironment.getApplication());
        // the person let the app know where the phone is
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void choose(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((SpinnerOption) spinner.getItemAtPosition(i)).getDisplay().equals(name)) spinner.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the Medicall form and taps its address field, which asks for a country first. */
    private MedicallFormActivity openForm() {
        db.setConfigParam("INAPP_MEDICALL_ACTIVE", "1");
        MedicallFormActivity form = Robolectric.buildActivity(MedicallFormActivity.class).setup().get();
        form.findViewById(R.id.editTextAddress).performClick();
        return form;
    }

    /** Opens the map as the init dialog's "next" does. */
    private static MapActivity openMap(Activity caller) {
        Intent init = shadowOf(caller).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(MapInitDialog.class, init).setup().get();
        assertEquals("Indonesia", ((SpinnerOption) ((Spinner) dialog.findViewById(R.id.map_init_country)).getSelectedItem()).getDisplay());
        dialog.findViewById(R.id.map_init_button_save).performClick();
        shadowOf(caller).receiveResult(init, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(caller).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        // the host's part: the window manager tells the shown window it is visible
        map.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /** Opens the map, moves it to the position, as a finger would, and saves. */
    private static MapActivity mapAt(Activity caller, double lat, double lng) {
        return saveAt(openMap(caller), lat, lng);
    }

    private static MapActivity saveAt(MapActivity map, double lat, double lng) {
        moveTo(map, lat, lng);
        map.findViewById(R.id.map_activity_save).performClick();
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        return map;
    }

    /** Moves the map to the position, as a finger would. */
    private static void moveTo(MapActivity map, double lat, double lng) {
        map.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(17).build()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the completion dialog and hands its result back, as the system would. */
    private static Activity complete(MapActivity map, Activity dialog) {
        dialog.findViewById(R.id.map_completion_button_save).performClick();
        if (dialog.isFinishing()) {
            shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivity(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        }
        return dialog;
    }

    @Test
    public void addressPickedOnTheMapFillsTheForm() {
        MedicallFormActivity form = openForm();

        MapActivity map = mapAt(form, -7.8160, 110.3870);
        Activity dialog = Robolectric.buildActivity(MapCompletionDialog.class, shadowOf(map).peekNextStartedActivity()).setup().get();
        assertEquals("DI Yogyakarta", text(dialog, R.id.map_completion_text_province));
        assertEquals("Kota Yogyakarta", text(dialog, R.id.map_completion_text_city));
        assertEquals("Umbulharjo", text(dialog, R.id.map_completion_text_district));
        ((EditText) dialog.findViewById(R.id.map_completion_address_note)).setText("Jl. Veteran No. 21");
        complete(map, dialog);

        assertTrue(map.isFinishing());
        shadowOf(form).receiveResult(new Intent(form, MapActivity.class), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("Jl. Veteran No. 21, Sorosutan, Umbulharjo, Kota Yogyakarta, DI Yogyakarta, Indonesia",
                text(form, R.id.editTextAddress));
    }

    /**
     * The phone's Geocoder, which answers "teb" with a street in Tebet as a device's would, and a
     * position with a Tebet address of one line, its parts and a postal code.
     */
    @Implements(Geocoder.class)
    public static class TebetGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double lat1, double lng1, double lat2, double lng2) {
            Address street = new Address(new Locale("in", "ID"));
            street.setFeatureName("Jl. Tebet Raya No. 45");
            street.setAddressLine(0, "Jl. Tebet Raya No. 45, Tebet Barat, Tebet, Kota Jakarta Selatan");
            return Collections.singletonList(street);
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address place = new Address(new Locale("in", "ID"));
            place.setAddressLine(0, "Jl. Casablanca Raya No. 8, Tebet, Kota Jakarta Selatan 12810, Indonesia");
            place.setLocality("Tebet");
            place.setSubAdminArea("Kota Jakarta Selatan");
            place.setAdminArea("DKI Jakarta");
            place.setPostalCode("12810");
            place.setCountryName("Indonesia");
            return Collections.singletonList(place);
        }
    }

    @Test
    @Config(shadows = TebetGeocoder.class)
    public void theServerPlacesThePinByThePhonesAddressWhenItHasAPostalCode() {
        MedicallFormActivity form = openForm();
        MapActivity map = openMap(form);

        // a pin in Tebet that lies nearer to Kebayoran Baru's centre; 6 s after the map settles it
        // asks the phone for the pin's address, in a service the host runs
        moveTo(map, -6.2420, 106.8230);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent lookup = null;
        for (Intent started; (started = shadowOf(map).getNextStartedService()) != null; ) lookup = started;
        Robolectric.buildIntentService(FetchAddressIntentService.class, lookup).create().get().onHandleIntent(lookup);
        shadowOf(Looper.getMainLooper()).idle();

        map.findViewById(R.id.map_activity_save).performClick();
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Activity dialog = Robolectric.buildActivity(MapCompletionDialog.class, shadowOf(map).peekNextStartedActivity()).setup().get();
        assertEquals("Tebet", text(dialog, R.id.map_completion_text_district));
    }

    @Test
    public void theDialogWaitsForTheNoteWhenTheServerAnswersFirst() {
        MedicallFormActivity form = openForm();
        MapActivity map = openMap(form);

        // the save's two calls race; here Google's geocoding answers after the server
        List<Runnable> geocoding = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(geocoding::add);
        moveTo(map, -7.8160, 110.3870);
        map.findViewById(R.id.map_activity_save).performClick();
        waitFor(() -> map.completionDialogApiRequestDone);
        geocoding.forEach(Runnable::run);

        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Activity dialog = Robolectric.buildActivity(MapCompletionDialog.class, shadowOf(map).peekNextStartedActivity()).setup().get();
        assertEquals("Jl. Veteran No. 21 RT 05 RW 02, Sorosutan", text(dialog, R.id.map_completion_address_note));
    }

    @Test
    @Config(shadows = TebetGeocoder.class)
    public void aPickedSuggestionMovesTheMapAndTheNoteNamesTheNearestStreet() {
        MedicallFormActivity form = openForm();
        MapActivity map = openMap(form);

        map.searchView.requestFocus();
        map.searchView.setText("teb");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        waitFor(() -> map.searchView.isPopupShowing());
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        waitFor(() -> Math.abs(map.googleMap.getCameraPosition().target.latitude + 6.2297) < 1e-6);
        assertEquals(106.8537, map.googleMap.getCameraPosition().target.longitude, 1e-6);

        // the person then sets the pin a few doors on (their own move drops the picked text as the
        // note) and saves; the save's two calls race, so its geocoding runs first, as Google's would
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        saveAt(map, -6.2301, 106.8540);
        Activity dialog = Robolectric.buildActivity(MapCompletionDialog.class, shadowOf(map).peekNextStartedActivity()).setup().get();
        assertEquals("Jl. Tebet Raya No. 45, Tebet Barat", text(dialog, R.id.map_completion_address_note));
    }

    @Test
    public void noteIsRequiredAndAsciiOnlyAndAnUnknownPlaceAsksForTheRegion() {
        MedicallFormActivity host = openForm();

        // in the sea off Java: the server knows no area there, so the person picks one
        MapActivity map = mapAt(host, -8.6, 110.0);
        Activity dialog = Robolectric.buildActivity(MapCompletionDialog.class, shadowOf(map).peekNextStartedActivity()).setup().get();
        choose(dialog.findViewById(R.id.map_completion_spinner_province), "DI Yogyakarta");
        choose(dialog.findViewById(R.id.map_completion_spinner_city), "Kota Yogyakarta");
        choose(dialog.findViewById(R.id.map_completion_spinner_district), "Gondokusuman");

        EditText note = dialog.findViewById(R.id.map_completion_address_note);
        assertFalse("empty note", complete(map, dialog).isFinishing());
        note.setText("Jalan Kenanga \u2116 5");
        assertFalse("not ASCII", complete(map, dialog).isFinishing());
        note.setText("Jalan Kenanga No. 5");
        complete(map, dialog);

        Intent result = shadowOf(map).getResultIntent();
        assertEquals("1", result.getStringExtra(MapActivity.EXTRA_RESULT_COUNTRY));
        assertEquals("4", result.getStringExtra(MapActivity.EXTRA_RESULT_PROVINCE));
        assertEquals("13", result.getStringExtra(MapActivity.EXTRA_RESULT_CITY));
        assertEquals("46", result.getStringExtra(MapActivity.EXTRA_RESULT_DISTRICT));
        assertEquals("Jalan Kenanga No. 5", result.getStringExtra(MapActivity.EXTRA_RESULT_ADDRESS_NOTE));
        LatLng pin = result.getParcelableExtra(MapActivity.EXTRA_RESULT_LAT_LNG);
        assertEquals(-8.6, pin.latitude, 1e-6);
    }
}
