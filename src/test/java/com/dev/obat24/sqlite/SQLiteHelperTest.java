/*
 * Checks that upgrading a version 1 database gives the same tables and columns as a fresh install.
 * The test records the schema of a freshly created database, deletes it, then builds a version 1
 * file by hand. Opening that file with SQLiteHelper runs the upgrade steps, and the resulting
 * schema is compared with the recorded one.
 */
package com.dev.obat24.sqlite;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHelperTest {

    private static Map<String, String> schema(SQLiteDatabase db) {
        Map<String, String> tables = new TreeMap<>();
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%'", null)) {
            while (t.moveToNext()) {
                StringBuilder columns = new StringBuilder();
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) {
                        columns.append(c.getString(1)).append(' ').append(c.getString(2)).append(c.getInt(3)).append(c.getInt(5)).append(',');
                    }
                }
                tables.put(t.getString(0), columns.toString());
            }
        }
        return tables;
    }

    @Test
    public void upgradeFromVersionOneEndsWithTheFreshSchema() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteHelper helper = new SQLiteHelper(context);
        Map<String, String> fresh = schema(helper.getWritableDatabase());
        helper.close();
        // Deleted so that the next open starts from nothing.
        context.deleteDatabase("obat24.db");

        // A version 1 database: the tables of onCreate, with the first cart that had no max_qty.
        SQLiteDatabase old = context.openOrCreateDatabase("obat24.db", Context.MODE_PRIVATE, null);
        // onCreate builds every current table; only cart is then swapped for its first layout.
        new SQLiteHelper(context).onCreate(old);
        old.execSQL("DROP TABLE cart");
        old.execSQL("CREATE TABLE cart(_id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL UNIQUE, image TEXT, name TEXT, price DOUBLE, quantity DOUBLE)");
        // One row makes the upgrade run on a cart that has data in it.
        old.execSQL("INSERT INTO cart(product_id, quantity) VALUES (7, 2)");
        // Version 1 makes the next getWritableDatabase run onUpgrade from 1 up to the current
        // version.
        old.setVersion(1);
        old.close();

        helper = new SQLiteHelper(context);
        SQLiteDatabase upgraded = helper.getWritableDatabase();
        assertEquals(16, upgraded.getVersion());
        // Equal maps mean the upgrade steps give every table the same columns, types and flags as
        // onCreate.
        assertEquals(fresh, schema(upgraded));
        helper.close();
    }
}
