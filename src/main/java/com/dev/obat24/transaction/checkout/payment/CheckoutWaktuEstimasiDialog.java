/*
 * Runs as a dialog-sized activity in which the user picks an estimated date and hour, then returns
 * that moment to the caller as a "yyyy-MM-dd HH:mm" string. A choice in the date spinner (today,
 * tomorrow, or a date from a picker) sets result and calls refreshDate. refreshDate updates the
 * label and rebuilds the hour spinner through refreshHour. Picking an hour then overwrites the
 * hour and minute of result. OK returns RESULT_OK only once result is non-null; any other way out
 * keeps the RESULT_CANCELED set in onCreate.
 */
package com.dev.obat24.transaction.checkout.payment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.object.BaseSpinner;
import com.dev.obat24.base.object.SpinnerOption;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DatePickerCallback;
import com.dev.obat24.tools.DatePickerFragment;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class CheckoutWaktuEstimasiDialog extends BaseActivity implements DatePickerCallback {
    public static final String INDICATOR_EXTRA_TITLE                = "INDICATOR_EXTRA_TITLE";
    public static final String INDICATOR_EXTRA_SHIPPING_METHOD      = "INDICATOR_EXTRA_SHIPPING_METHOD";
    public static final String INDICATOR_EXTRA_SHOW_PILIH_TANGGAL   = "INDICATOR_EXTRA_SHOW_PILIH_TANGGAL";
    public static final String INDICATOR_EXTRA_DEFAULT_VALUE        = "INDICATOR_EXTRA_DEFAULT_VALUE";

    public static final String INDICATOR_EXTRA_RESULT               = "INDICATOR_EXTRA_RESULT";

    /**
     * These ids are the SpinnerOption values that the date listener switches on, so they only need
     * to be distinct from each other.
     */
    private final int DATE_OPTION_TODAY            = 11;
    private final int DATE_OPTION_TOMORROW         = 12;
    private final int DATE_OPTION_CHOOSE           = 13;

    BaseSpinner spinnerDate;
    TextView textViewDate;
    BaseSpinner spinnerHour;

    /**
     * The moment chosen so far, or null when nothing is chosen. A date choice sets it to now, to
     * now plus one day, or to midnight of the picked date, and an hour choice then replaces its
     * hour and minute.
     */
    Date result;

    /**
     * Holds this activity so the anonymous listener in onStart can hand it to DatePickerFragment,
     * because inside the listener this would refer to the listener itself.
     */
    DatePickerCallback callback;
    /**
     * refreshHour rebuilds this list each time, and the hour listener indexes it by spinner
     * position, so it must stay in step with the adapter currently on spinnerHour.
     */
    List<SpinnerOption> spinnerHourOptions;

    /**
     * Builds the returned string, which keeps minutes and drops seconds.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppUtils.getInstance().getLocale());
    String shippingMethod = "";

    @Override
    public String getTag()
    {
        return CheckoutWaktuEstimasiDialog.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.checkout_waktu_estimasi_dialog);
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

        DebugUtils.getInstance().v(getTag(), "onCreate");
        // Sets the default result so that a back press or the cancel button reports a cancel to
        // the caller.
        setResult(RESULT_CANCELED);

        // shippingMethod stays "" unless the extra check passes, which keeps the later equals
        // calls on a non-null string.
        if (getIntentExtra(INDICATOR_EXTRA_SHIPPING_METHOD, String.class))
            shippingMethod = getIntent().getStringExtra(INDICATOR_EXTRA_SHIPPING_METHOD);
        callback = this;

        // An explicit title extra wins; otherwise the title depends on whether the shipping method
        // is "AMBIL DI APOTEK".
        if (getIntentExtra(INDICATOR_EXTRA_TITLE, String.class))
            setTitle(getIntent().getStringExtra(INDICATOR_EXTRA_TITLE));
        else
            setTitle(shippingMethod.equals("AMBIL DI APOTEK") ?
                    R.string.checkout_payment_shipping_ambil_waktu_estimasi_judul :
                    R.string.checkout_payment_shipping_odd_waktu_estimasi_judul);
        spinnerDate = (BaseSpinner) findViewById(R.id.checkout_waktu_estimasi_spinner_date);
        textViewDate = (TextView) findViewById(R.id.checkout_waktu_estimasi_textview_date);
        spinnerHour = (BaseSpinner) findViewById(R.id.checkout_waktu_estimasi_spinner_hour);

        List<SpinnerOption> options = new ArrayList();
        options.add(new SpinnerOption(DATE_OPTION_TODAY, "Hari ini"));
        options.add(new SpinnerOption(DATE_OPTION_TOMORROW, "Besok"));

        // The third option appears only when the Boolean extra check passes, so the list holds
        // either two or three entries.
        if (getIntentExtra(INDICATOR_EXTRA_SHOW_PILIH_TANGGAL, Boolean.class))
            options.add(new SpinnerOption(DATE_OPTION_CHOOSE, "Pilih tanggal"));

        // ArrayAdapter shows each option through its toString().
        ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, options.toArray(new SpinnerOption[options.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDate.setAdapter(adapter);

        findViewById(R.id.checkout_waktu_estimasi_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (result == null)
                    Toast.makeText(act(), "Waktu belum dipilih", Toast.LENGTH_SHORT).show();
                else {
                    // Writes result into the launching intent and sends it back; an 09:00 pick
                    // ends the string in " 09:00".
                    getIntent().putExtra(INDICATOR_EXTRA_RESULT, dateFormatter.format(result));
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });

        findViewById(R.id.checkout_waktu_estimasi_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result code is still the RESULT_CANCELED set in onCreate, so the caller gets
                // no time.
                result = null;
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null checks keep onStart from attaching a second listener when the activity
        // restarts.
        if (spinnerDate.getOnItemSelectedListener() == null)
            spinnerDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Switches on the option value rather than the position, because the list may
                    // hold two or three entries.
                    switch (((SpinnerOption) spinnerDate.getSelectedItem()).getValue())
                    {
                        case DATE_OPTION_TODAY:
                            // Keeps the current minutes until an hour pick overwrites the hour and
                            // minute.
                            result = Calendar.getInstance().getTime();
                            break;
                        case DATE_OPTION_TOMORROW:
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, 1);
                            result = calendar.getTime();
                            break;
                        case DATE_OPTION_CHOOSE:
                            // result does not change here; onDatePickerSet sets it later, and the
                            // refreshDate below runs with the previous result.
                            new DatePickerFragment().setCallback(callback)
                                    .setDateMinCurrentTime()
                                    .show(getFragmentManager(), "");
                            break;
                    }

                    // Refreshes the label and rebuilds the hour list for the new date.
                    refreshDate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    result = null;
                    refreshDate();
                }
            });

        if (spinnerHour.getOnItemSelectedListener() == null)
            spinnerHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only a non-null result with an "HH:mm" label is changed; for example "14:00"
                    // splits into 14 and 0 and sets 14:00 on the chosen day. The "00:00"
                    // placeholder is never applied, because it appears only while result is null.
                    if (result != null && spinnerHourOptions.get(position) != null
                            && spinnerHourOptions.get(position).getDisplay() != null)
                    {
                        String[] time = spinnerHourOptions.get(position).getDisplay().split(Pattern.quote(":"));
                        if(time.length == 2) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(result);
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                            calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                            result = calendar.getTime();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Clears the choice and calls refreshDate, which hides the label and resets
                    // the hours to the placeholder.
                    result = null;
                    refreshDate();
                }
            });
    }

    /**
     * The month goes straight into Calendar.set, which counts months from 0, so the picker has to
     * supply 0 to 11. The time is reset to 00:00:00, and a later hour pick sets the hour again.
     */
    @Override
    public void onDatePickerSet(Integer day, Integer month, Integer year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 0, 0, 0);
        result = calendar.getTime();

        refreshDate();
    }

    /**
     * Shows "Dipilih: " followed by the human-readable date when result is set, otherwise hides
     * the label; in both cases it rebuilds the hours.
     */
    private void refreshDate()
    {
        if (result != null)
        {
            textViewDate.setText("Dipilih: " + AppUtils.getInstance().displayHumanDateFormat(result));
            LayoutUtils.getInstance().setVisibility(textViewDate , true);
        }
        else
        {
            LayoutUtils.getInstance().setVisibility(textViewDate, false);
        }

        refreshHour();
    }

    /**
     * With no result the list holds a single "00:00" placeholder. Otherwise it holds one "HH:00"
     * entry for each hour from minHour to 23.
     */
    private void refreshHour()
    {
        spinnerHourOptions = new ArrayList();

        if (result == null)
            spinnerHourOptions.add(new SpinnerOption(0, "00:00"));
        else
        {
            Calendar now = Calendar.getInstance();

            Calendar selected = Calendar.getInstance();
            selected.setTime(result);

            int minHour = 0;
            // Day, month and year are compared separately to detect whether the chosen date is
            // today.
            if (selected.get(Calendar.DATE) == now.get(Calendar.DATE)
                    && selected.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                    && selected.get(Calendar.YEAR) == now.get(Calendar.YEAR))
            {
                // For today, the earliest hour is the current hour plus a lead time
                int offset = shippingMethod.equals("AMBIL DI APOTEK") ? 2 : 3;
                // At 10:xx with pickup ("AMBIL DI APOTEK") minHour is 12, which gives 12:00
                // through 23:00. For any other method from 21:00 on, minHour reaches 24 and the
                // loop adds nothing.
                minHour = now.get(Calendar.HOUR_OF_DAY) + offset;
            }

            for (int i = minHour; i < 24; i++)
                spinnerHourOptions.add(new SpinnerOption(i, String.format(AppUtils.getInstance().getLocale(), "%02d", i) + ":00"));
        }

        // Replacing the adapter gives the spinner a fresh selection, so the hour listener runs
        // against the new spinnerHourOptions.
        ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerHourOptions.toArray(new SpinnerOption[spinnerHourOptions.size()]));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerHour.setAdapter(adapter);
    }

    /**
     * Returns midnight of the chosen day. result must be non-null, because Calendar.setTime
     * dereferences it.
     */
    public Date getResult()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(result);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }
}
