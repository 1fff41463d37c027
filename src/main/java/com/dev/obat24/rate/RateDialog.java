/*
 * Invites the customer to rate the app in the store. On opening it posts a rating event for the
 * logged-in account with the Android source label; the rate button records in the local database
 * that the survey is done, closes the dialog and opens the store page, while close only dismisses
 * it.
 */
package com.dev.obat24.rate;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;

import retrofit2.Call;

public class RateDialog extends ApiSupportedActivity {
	private static final int INDICATOR_CALL_POST_RATING = 2;

	Account account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setFinishOnTouchOutside(false);
		setContentView(R.layout.rateapp_dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		DebugUtils.getInstance().v("onCreate: RateDialog");

		account = getDbHelper().getLoggedinAccount();

		// Skipped without an account, since getCall needs the account ID.
		if(account != null)
			initApiCall(INDICATOR_CALL_POST_RATING);

		findViewById(R.id.rateapp_button_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.rateapp_button_rate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDbHelper().setUserHasGoodSurveyDone();
				finish();
				AppUtils.getInstance().goToMarket(act());
			}
		});
	}

	@Override
	protected Call<JsonObject> getCall(int requestCode) {
		if (requestCode == INDICATOR_CALL_POST_RATING) {
			// Only reached after onCreate found account non-null; the ID is sent as a string.
			return getApiService().postRating(String.valueOf(account.getID()), getString(R.string.source_android));
		} else return super.getCall(requestCode);
	}
}
