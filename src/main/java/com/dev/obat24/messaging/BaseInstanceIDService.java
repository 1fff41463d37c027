/*
 * Reacts to a Firebase instance ID token refresh by requesting the current token and logging that
 * the refresh happened.
 */
package com.dev.obat24.messaging;

import com.dev.obat24.tools.DebugUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class BaseInstanceIDService extends FirebaseInstanceIdService {

    public String TAG = BaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {

        FirebaseInstanceId.getInstance().getToken();
        DebugUtils.getInstance().v(TAG + ":: onTokenRefresh:token refreshed");
    }
}
