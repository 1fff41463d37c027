/*
 * Logs a user into FSoft by phone number. The login button checks that the phone field is filled,
 * shows a progress dialog and starts the check-phone call, whose request getCall builds from the
 * field text. On a reply with success 1 and status sukses, the returned kode and the current time
 * go into the app's private preferences. PhoneAuthActivity is then started with that kode, the
 * phone number and FSoft flags for verification.
 */
package com.dev.obat24.fsoft;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.dev.obat24.R;
import com.dev.obat24.account.PhoneAuthActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class FSoftLoginActivity extends ApiSupportedActivity{

    /**
     * Index that ties the progress dialog, the request built in getCall and the reply handling in
     * doOnApiCallSuccess to the same call.
     */
    private static final int INDICATOR_CALL_CHECK_PHONE_NUMBER = 1;

    Button loginButton;
    InputField phoneField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsoft_login_activity);

        DebugUtils.getInstance().v("onCreate: FSoftLoginActivity");

        initToolbar((Toolbar)findViewById(R.id.fsoft_login_activity_toolbar), "Log-In FSoft");

        loginButton = (Button)findViewById(R.id.fsoft_login_activity_button_login);
        phoneField = new InputField()
                .setEditor(findViewById(R.id.fsoft_login_activity_phone))
                .setLayout(findViewById(R.id.fsoft_login_activity_phone_layout))
                .setValidation(new Integer[] {1})
                .setLabelResource(R.string.fsoft_hint_phone);

        inputFieldList.add(phoneField);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a non-null, non-empty phone starts the request; otherwise an information
                // dialog says the number is missing and nothing is sent.
                if(phoneField.getText() != null && !phoneField.getText().isEmpty()){
                    setProgressDialog(INDICATOR_CALL_CHECK_PHONE_NUMBER, "Loading...");
                    initApiCall(INDICATOR_CALL_CHECK_PHONE_NUMBER);
                } else {
                    new MessageHelper(act()).setTitle("Information").setMessage("Nomor HP belum diisi").show();
                }
            }
        });
    }

    @Override
    protected Call<JsonObject> getCall(int index) {
        switch (index){
            case INDICATOR_CALL_CHECK_PHONE_NUMBER:
                // Sends the phone text as it stands when the call is built, with no trimming or
                // formatting.
                return getApiService().checkUserFSoft(phoneField.getText());

            default:
                return super.getCall(index);
        }
    }

    @Override
    protected void doOnApiCallFail(int index, String message) {
        super.doOnApiCallFail(index, message);
    }

    @Override
    protected void doOnApiCallSuccess(int index, Response<JsonObject> response) {
        switch (index){
            case INDICATOR_CALL_CHECK_PHONE_NUMBER:
                // The checks are nested: a reply without success, with success other than 1, or
                // with no status in data shows no message and starts nothing.
                if(response.body().has("success")){
                    if(response.body().get("success").getAsInt() == 1){

                        JsonObject data = response.body().get("data").getAsJsonObject();
                        if(data.has("status")){
                            // The comparison ignores case, so SUKSES or Sukses also match; any
                            // other status shows a user-not-found message.
                            if(data.get("status").getAsString().toLowerCase().equals("sukses")){
                                String kode = data.get("kode").getAsString();

                                long now = System.currentTimeMillis();

                                SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
                                // SESSION_FSOFT holds the login time in milliseconds as a string
                                // and ID_FSOFT the returned kode; logout in FSoftWebViewActivity
                                // sets both back to null.
                                editor.putString("SESSION_FSOFT", String.valueOf(now));
                                editor.putString("ID_FSOFT", kode);
                                editor.apply();
                                editor.commit();

                                Intent intent = new Intent(act(), PhoneAuthActivity.class);
                                // Both verification-chance extras are set to 1 and IS_FSOFT to
                                // true, and the phone auth screen also receives the FSoft kode and
                                // the entered number.
                                intent.putExtra("FIREBASE_VERIFICATION_CHANCE", 1);
                                intent.putExtra("TWILLIO_VERIFICATION_CHANCE", 1);
                                intent.putExtra("IS_FSOFT", true);
                                intent.putExtra("FSOFT_ID", kode);
                                intent.putExtra("EXTRA_PROFIL_MOBILE_PHONE", phoneField.getText());
                                startActivity(intent);
                            } else {
                                new MessageHelper(act()).setTitle("Information").setMessage("User tidak ditemukan").show();
                            }
                        }
                    }
                }
                break;

            default:
                super.doOnApiCallSuccess(index, response);
        }
    }
}
