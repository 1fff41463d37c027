/*
 * Loads and submits the KIE form for one order. onCreate requires an order code extra, binds the
 * form fields, starts a fetch keyed by INDICATOR_CALL_GET_DATA, and wires the submit button to a
 * post keyed by INDICATOR_CALL_POST_DATA. getCall turns each indicator into its API request and
 * builds the post body from the field values at the moment of submission. doOnApiCallSuccess fills
 * the form from the fetched "kie" object, or after a post shows a confirmation dialog that leaves
 * the screen. Both requests depend on orderCode, which onCreate stores before starting either.
 */
package com.dev.obat24.transaction.detail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class KieActivity extends ApiSupportedActivity {
    /**
     * Callers must put the order code as a String under this key; without it onCreate backs out
     * before any view lookup or request.
     */
    public static final String INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";

    String orderCode;
    EditText editTextNama;
    EditText editTextUsia;
    EditText editTextKeluhan;
    RadioButton radioRekomendasiYa;
    RadioButton radioRekomendasiTidak;
    EditText editTextAturanMinum;
    EditText editTextAlergi;

    /**
     * These two values tell the requests apart in both getCall and doOnApiCallSuccess; any other
     * indicator is passed to the superclass in getCall.
     */
    int INDICATOR_CALL_GET_DATA = 11;
    int INDICATOR_CALL_POST_DATA = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_kie_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar(toolbar, "");

        // On the back-out path, orderCode and the field references stay null and no request is
        // started.
        if(!getIntentExtra(INDICATOR_EXTRA_ORDER_CODE, String.class)) onBackPressed();
        else {
            orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
            editTextNama = findViewById(R.id.kie_edittext_nama);
            editTextUsia = findViewById(R.id.kie_edittext_usia);
            editTextKeluhan = findViewById(R.id.kie_edittext_keluhan);
            radioRekomendasiYa = findViewById(R.id.kie_radio_rekomendasidokter_ya);
            radioRekomendasiTidak = findViewById(R.id.kie_radio_rekomendasidokter_tidak);
            editTextAturanMinum = findViewById(R.id.kie_edittext_aturanminum);
            editTextAlergi = findViewById(R.id.kie_edittext_alergi);

            // The saved form is fetched first so that earlier answers appear in the fields before
            // the user edits them.
            setProgressDialog(INDICATOR_CALL_GET_DATA, getString(R.string.loading_title));
            initApiCall(INDICATOR_CALL_GET_DATA);

            findViewById(R.id.kie_button_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same post indicator is used on every press, so each tap builds a fresh
                    // body from the current field contents.
                    setProgressDialog(INDICATOR_CALL_POST_DATA, getString(R.string.loading_title));
                    initApiCall(INDICATOR_CALL_POST_DATA);
                }
            });
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        Call<JsonObject> call;
        if(indicator == INDICATOR_CALL_GET_DATA) call = getApiService().getKie(orderCode);
        else if(indicator == INDICATOR_CALL_POST_DATA) {
            Map<String, Object> map = new HashMap<>();
            map.put("order_code", orderCode);
            map.put("nama_pasien", editTextNama.getText().toString());
            map.put("usia_pasien", editTextUsia.getText().toString());
            map.put("keluhan", editTextKeluhan.getText().toString());
            map.put("aturan_minum", editTextAturanMinum.getText().toString());
            // rekomendasi_dokter is sent as "1" for Ya and "0" for Tidak, and is left out of the
            // body when neither radio is checked.
            if(radioRekomendasiYa.isChecked()) map.put("rekomendasi_dokter", "1");
            else if(radioRekomendasiTidak.isChecked()) map.put("rekomendasi_dokter", "0");
            map.put("alergi_obat", editTextAlergi.getText().toString());
            call = getApiService().postKie(map);
        }
        else call = super.getCall(indicator);

        return call;
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        super.doOnApiCallSuccess(indicator, response);

        if(indicator == INDICATOR_CALL_GET_DATA) {
            // Each field is overwritten only when its key holds a valid string, so a missing key
            // keeps whatever the field already shows.
            if(DataUtils.getInstance().isValid(response.body(), "kie")) {
                JsonObject kie = response.body().get("kie").getAsJsonObject();
                if(DataUtils.getInstance().isValidString(kie, "nama_pasien")) editTextNama.setText(kie.get("nama_pasien").getAsString());
                if(DataUtils.getInstance().isValidString(kie, "usia_pasien")) editTextUsia.setText(kie.get("usia_pasien").getAsString());
                if(DataUtils.getInstance().isValidString(kie, "keluhan")) editTextKeluhan.setText(kie.get("keluhan").getAsString());
                if(DataUtils.getInstance().isValidString(kie, "aturan_minum")) editTextAturanMinum.setText(kie.get("aturan_minum").getAsString());
                if(DataUtils.getInstance().isValidString(kie, "alergi_obat")) editTextAlergi.setText(kie.get("alergi_obat").getAsString());

                // Both radios are cleared first so that a missing rekomendasi_dokter leaves
                // neither selected. Any value other than "1", for example "0" or "2", selects
                // Tidak.
                radioRekomendasiYa.setChecked(false);
                radioRekomendasiTidak.setChecked(false);
                if(DataUtils.getInstance().isValidString(kie, "rekomendasi_dokter")) {
                    if(kie.get("rekomendasi_dokter").getAsString().equals("1")) radioRekomendasiYa.setChecked(true);
                    else radioRekomendasiTidak.setChecked(true);
                }

                // The account fallback runs after the server values are filled, so it only fills a
                // name or age the server left empty. The age is derived from the account's birth
                // date by DataUtils.getAge.
                Account account = getDbHelper().getLoggedinAccount();
                if(account != null) {
                    if(editTextNama.getText().toString().isEmpty()) editTextNama.setText(account.getFullName());
                    if(editTextUsia.getText().toString().isEmpty()) {
                        Integer age = DataUtils.getInstance().getAge(account.getBirthDateAsCalendar());
                        editTextUsia.setText(age.toString());
                    }
                }
            }
        }
        else new MessageHelper(this)
                .setTitle("Berhasil")
                .setMessage("Form KIE berhasil dikirim")
                .setOkButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                })
                .show();
    }
}
