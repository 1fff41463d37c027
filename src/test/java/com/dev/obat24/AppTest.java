package com.dev.obat24;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dev.obat24.api.ApiServiceGenerator;
import com.facebook.internal.FacebookInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.ShopServer;

/**
 * Base of the tests that run the app: does the host's part that a device would (creates the
 * manifest's Facebook init provider) and starts the REST server's stand-in on 127.0.0.1, which
 * the app reaches through the api.base.url property.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startHost() throws ReflectiveOperationException {
        // ApiServiceGenerator keeps its client builders, whose interceptor holds the context of the
        // first call, in static fields: the JVM outlives a test's app and data, so each test
        // starts without them, as a new process would.
        for (String name : new String[]{"httpClient", "httpClientUpload"}) {
            Field field = ApiServiceGenerator.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        System.setProperty("api.base.url", ShopServer.start());
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.dev.obat24.FacebookInitProvider");
    }

    @After
    public void stopServer() {
        ShopServer.stop();
    }

    /**
     * Idles the main looper until the condition holds: Retrofit answers on OkHttp's threads and
     * posts the result to the main looper. Fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                assertTrue("condition not met in time", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
