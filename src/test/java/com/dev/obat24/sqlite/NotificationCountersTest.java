/*
 * Writes the counters through SQLiteDatabaseHelper and reads them back with the getters the badges
 * use. Offers are rows that count until marked read, and removeLogin clears both the account and
 * its counters.
 */
package com.dev.obat24.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dev.obat24.account.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The unread counters behind the badges: the home screen stores the server's counts, offers
 * that came by push count until read, and logging out clears the user's counts.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCountersTest {

    private Context context;
    private SQLiteDatabaseHelper db;

    @Before
    public void openDatabase() {
        context = RuntimeEnvironment.getApplication();
        db = new SQLiteDatabaseHelper(context);
    }

    @Test
    public void latestCountsReplaceTheEarlierOnes() {
        // setNotif is keyed by name, so the second write for "notif_all" replaces the first
        // instead of adding to it.
        db.setNotif("notif_all", 5);
        db.setNotif("notif_update_pesanan", 2);
        db.setNotif("notif_all", 3);

        assertEquals(3, db.getNotifAll());
        assertEquals(2, db.getNotifOrder());
        // A counter that was never set reads 0.
        assertEquals(0, db.getNotifDirectMessages());
    }

    @Test
    public void offersCountUntilRead() {
        // An offer may have no link.
        db.setPenawaran("Promo", "Diskon 10%", null);
        db.setPenawaran("Promo 2", "Gratis ongkir", "https://m.shop.example/promo");
        assertEquals(2, db.getNotifPenawaran());

        // Marks only the first stored offer read, dropping the count from 2 to 1.
        db.readNotifPenawaran(db.getPenawaran().get(0).getId());
        assertEquals(1, db.getNotifPenawaran());

        db.readAllNotifPenawaran();
        assertEquals(0, db.getNotifPenawaran());
    }

    @Test
    public void logoutForgetsTheAccountAndItsCounts() {
        Account account = new Account();
        account.setID(101);
        db.setLogin(account);
        db.setNotif("notif_all", 4);
        db.setNotif("notif_k24klik_point", 1);

        db.removeLogin(context);

        assertNull(db.getLoggedinAccount());
        assertNull(db.getUserId());
        // Counters set before logout read 0 afterwards.
        assertEquals(0, db.getNotifAll());
        assertEquals(0, db.getNotifK24klikPoint());
    }
}
