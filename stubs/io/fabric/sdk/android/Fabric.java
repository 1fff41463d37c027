/*
 * Stand-in for io.fabric.sdk.android.Fabric. Plain: the first with() call keeps the kits it is
 * given, later calls return the same instance and keep nothing more; nothing is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
        }
        return instance;
    }
}
