package com.dev.obat24.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

/**
 * D1: an address picked on the map (from the Medicall form's address field: country, the map's
 * pin, the completion dialog) and D2: the pickup outlet of an order on a map with directions.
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

    /** Opens the map as the init dialog's "next" does and moves it to the position, as a finger would. */
    private static MapActivity mapAt(Activity caller, double lat, double lng) {
        Intent init = shadowOf(caller).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(MapInitDialog.class, init).setup().get();
        assertEquals("Indonesia", ((SpinnerOption) ((Spinner) dialog.findViewById(R.id.map_init_country)).getSelectedItem()).getDisplay());
        dialog.findViewById(R.id.map_init_button_save).performClick();
        shadowOf(caller).receiveResult(init, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        map.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(17).build()));
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.map_activity_save).performClick();
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        return map;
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
        db.setConfigParam("INAPP_MEDICALL_ACTIVE", "1");
        MedicallFormActivity form = Robolectric.buildActivity(MedicallFormActivity.class).setup().get();
        form.findViewById(R.id.editTextAddress).performClick();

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

    @Test
    public void noteIsRequiredAndAsciiOnlyAndAnUnknownPlaceAsksForTheRegion() {
        db.setConfigParam("INAPP_MEDICALL_ACTIVE", "1");
        MedicallFormActivity host = Robolectric.buildActivity(MedicallFormActivity.class).setup().get();
        host.findViewById(R.id.editTextAddress).performClick();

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
