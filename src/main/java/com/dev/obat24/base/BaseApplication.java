/*
 * Application entry point that installs multidex and, once per process, sets up Firebase, crash
 * reporting, and the push library's token observer and geofence listener. The token callback does
 * nothing, and geoHit always returns false.
 */
package com.dev.obat24.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.moengage.locationlibrary.GeoManager;
import com.moengage.push.PushManager;

import io.fabric.sdk.android.Fabric;

public class BaseApplication extends Application
        implements GeoManager.OnGeoFenceHitListener, PushManager.OnTokenReceivedListener {

    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);

        FirebaseApp.initializeApp(this);

        PushManager.getInstance().setTokenObserver((PushManager.OnTokenReceivedListener) this);

        GeoManager.getInstance().setGeoFenceHitListener(this);

        Fabric.with(this, new Crashlytics());

        // A throwaway WebView is created and destroyed right away at startup, and any exception
        // from this is ignored.
        try {
            (new WebView(this)).destroy();
        } catch (Exception ignored) {}
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Multidex is installed here, before super and before onCreate, as the multidex library
        // requires.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onTokenReceived(String s) {

    }

    public boolean geoHit(Intent intent) {
        return false;
    }
}
