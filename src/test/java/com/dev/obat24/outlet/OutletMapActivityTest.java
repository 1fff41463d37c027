/*
 * Checks how an order's pickup outlet is shown on a map. outletOf opens TransactionDetailActivity
 * for an order code and waits until the shipping line names the outlet. It then clicks that line's
 * parent and builds OutletMapActivity from the intent the detail started. directions presses the
 * map link and returns the data string of the intent that press starts. A pickup order gives a
 * destination only, while a delivered order gives a start and a destination.
 */
package com.dev.obat24.outlet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.AppTest;
import com.dev.obat24.R;
import com.dev.obat24.transaction.detail.TransactionDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The pickup outlet of an order on a map, from the order's detail, with directions.
 */
public class OutletMapActivityTest extends AppTest {

    /** The order's detail as its list opens it; a tap on the shipping line opens the outlet. */
    private static OutletMapActivity outletOf(String orderCode) {
        // The order code is the only extra the detail screen is given.
        Intent open = new Intent().putExtra(TransactionDetailActivity.INDICATOR_EXTRA_TRANSACTION_CODE, orderCode);
        TransactionDetailActivity detail = Robolectric.buildActivity(TransactionDetailActivity.class, open).setup().get();
        TextView shipping = detail.findViewById(R.id.textViewShippingMethod);
        // The detail loads asynchronously, and the outlet's name in parentheses appears only once
        // it has loaded.
        waitFor(() -> shipping.getText().toString().contains("(Apotek"));
        ((View) shipping.getParent()).performClick();
        // The map screen is built from the exact intent the detail started, so its extras are the
        // ones the app passes.
        return Robolectric.buildActivity(OutletMapActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    private static String directions(Activity outlet) {
        outlet.findViewById(R.id.outlet_link_map).performClick();
        // The link starts a view intent whose data is the maps URL.
        return shadowOf(outlet).getNextStartedActivity().getDataString();
    }

    @Test
    public void pickupOutletIsShownWithTheWayToIt() {
        // Orders are read as user 101.
        logIn(101);
        OutletMapActivity outlet = outletOf("OB2402020003");

        assertEquals("Apotek Mitra Gejayan", outlet.getSupportActionBar().getTitle().toString());
        assertEquals("Jl. Affandi No. 12, Depok, Kabupaten Sleman", ((TextView) outlet.findViewById(R.id.outlet_detail_alamat)).getText().toString());
        assertEquals("0274 523456", ((TextView) outlet.findViewById(R.id.outlet_no_telp)).getText().toString());
        // A tolerance of 1e-6 compares coordinates as doubles.
        assertEquals(-7.7744, outlet.googleMap.getCameraPosition().target.latitude, 1e-6);
        // A pickup order gives only a destination, the outlet's coordinates.
        assertEquals("http://maps.google.com/maps?daddr=-7.7744,110.3896", directions(outlet));
    }

    @Test
    public void deliveredOrderLeadsFromTheOutletToTheReceiver() {
        logIn(101);
        // A delivered order starts at the outlet and ends at the receiver.
        assertEquals("http://maps.google.com/maps?saddr=-7.8012,110.3921&daddr=-7.8151,110.3867",
                directions(outletOf("OB2401080001")));
    }
}
