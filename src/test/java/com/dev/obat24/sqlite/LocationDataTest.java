/*
 * Each test fills the location tables as the first start does, then opens an address dialog and
 * reads the names and ids it shows. The spinner tests walk the chain country, province, city,
 * district; each choice refills the next spinner, and saving returns the chosen ids in the result
 * intent. The last test passes stored ids with options off and checks the names shown for them.
 */
package com.dev.obat24.sqlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.object.SpinnerOption;
import com.dev.obat24.map.MapActivity;
import com.dev.obat24.map.MapCompletionDialog;
import com.dev.obat24.map.MapInitDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The location tables that the first start fills from the shipped data file, as the address
 * dialogs list and name them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationDataTest {

    private Context context;

    @Before
    public void firstStart() {
        // What SplashActivity does on the first run.
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, so every dialog reads fully filled tables.
        new SQLiteDatabaseHelper(context).fillLocationData(context);
    }

    private static List<String> options(Spinner spinner) {
        // Reads the display text of each SpinnerOption in adapter order, including the first
        // entry.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(((SpinnerOption) spinner.getItemAtPosition(i)).getDisplay());
        }
        return names;
    }

    private static void choose(Spinner spinner, String name) {
        // Choosing by display name depends on the name being listed.
        spinner.setSelection(options(spinner).indexOf(name));
        // AdapterView posts its selection callback, so idling the looper lets the listener run and
        // refill the next spinner before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countryDialogOffersTheCountriesWithIndonesiaChosen() {
        Activity dialog = Robolectric.buildActivity(MapInitDialog.class, new Intent(context, MapInitDialog.class)).setup().get();
        Spinner countries = dialog.findViewById(R.id.map_init_country);

        // The count includes position 0, whose value is 0.
        assertEquals(6, countries.getCount());
        assertEquals(0, ((SpinnerOption) countries.getItemAtPosition(0)).getValue());
        assertEquals("Indonesia", ((SpinnerOption) countries.getSelectedItem()).getDisplay());
        // Indonesia has id 1, the same "1" later passed as INDICATOR_EXTRA_COUNTRY.
        assertEquals(1, ((SpinnerOption) countries.getSelectedItem()).getValue());
    }

    @Test
    public void chosenProvinceListsItsCitiesAndChosenCityItsDistricts() {
        // Province as the incomplete level with options shown makes the dialog offer spinners from
        // the province down.
        Intent intent = new Intent(context, MapCompletionDialog.class)
                .putExtra("EXTRA_MAP_SHOW_VILLAGE_AND_NOTE", true)
                .putExtra("EXTRA_MAP_INCOMPLETE_LEVEL", MapActivity.INVALID_LEVEL_PROVINCE)
                .putExtra("INDICATOR_EXTRA_COUNTRY", "1")
                .putExtra(MapCompletionDialog.SHOW_OPTIONS, true);
        Activity dialog = Robolectric.buildActivity(MapCompletionDialog.class, intent).setup().get();
        Spinner provinces = dialog.findViewById(R.id.map_completion_spinner_province);
        Spinner cities = dialog.findViewById(R.id.map_completion_spinner_city);
        Spinner districts = dialog.findViewById(R.id.map_completion_spinner_district);
        // Taken before any province is chosen, and compared later to check the city list keeps
        // this first entry after it refills.
        String cityPrompt = options(cities).get(0);

        // The first entry is compared with itself, so only the province names after it are
        // checked, in this order.
        assertEquals(Arrays.asList(options(provinces).get(0), "DI Yogyakarta", "DKI Jakarta", "Jawa Barat", "Jawa Tengah", "Jawa Timur"), options(provinces));
        choose(provinces, "DI Yogyakarta");
        // Only the chosen province's cities follow the kept first entry.
        assertEquals(Arrays.asList(cityPrompt, "Kabupaten Bantul", "Kabupaten Sleman", "Kota Yogyakarta"), options(cities));
        choose(cities, "Kota Yogyakarta");
        assertEquals(Arrays.asList(options(districts).get(0), "Gedongtengen", "Gondokusuman", "Jetis", "Kotagede", "Umbulharjo"), options(districts));
        choose(districts, "Umbulharjo");

        ((EditText) dialog.findViewById(R.id.map_completion_address_note)).setText("Jl. Veteran No. 21");
        // Saving puts the chosen ids into the dialog's result intent.
        dialog.findViewById(R.id.map_completion_button_save).performClick();
        Intent result = shadowOf(dialog).getResultIntent();
        // Ids come back as strings: province 4, city 13 and district 48 are the ids of the names
        // chosen above.
        assertEquals("4", result.getStringExtra("EXTRA_MAP_RESULT_PROVINCE_ID"));
        assertEquals("13", result.getStringExtra("EXTRA_MAP_RESULT_CITY_ID"));
        assertEquals("48", result.getStringExtra("EXTRA_MAP_RESULT_DISTRICT_ID"));
    }

    @Test
    public void storedIdsAreNamedAndUnknownOnesLeftOut() {
        // With SHOW_OPTIONS false the stored ids are only shown as text. District 999 is absent
        // from the tables.
        Intent intent = new Intent(context, MapCompletionDialog.class)
                .putExtra("EXTRA_MAP_INCOMPLETE_LEVEL", MapActivity.INVALID_LEVEL_VILLAGE)
                .putExtra("INDICATOR_EXTRA_COUNTRY", "1")
                .putExtra("INDICATOR_EXTRA_PROVINCE", "4")
                .putExtra("INDICATOR_EXTRA_CITY", "13")
                .putExtra("INDICATOR_EXTRA_DISTRICT", "999")
                .putExtra(MapCompletionDialog.SHOW_OPTIONS, false);
        Activity dialog = Robolectric.buildActivity(MapCompletionDialog.class, intent).setup().get();

        assertEquals("Indonesia", ((TextView) dialog.findViewById(R.id.map_completion_text_country)).getText().toString());
        assertEquals("DI Yogyakarta", ((TextView) dialog.findViewById(R.id.map_completion_text_province)).getText().toString());
        assertEquals("Kota Yogyakarta", ((TextView) dialog.findViewById(R.id.map_completion_text_city)).getText().toString());
        // An id missing from the tables is shown as "-", not as an error.
        assertEquals("-", ((TextView) dialog.findViewById(R.id.map_completion_text_district)).getText().toString());
    }
}
