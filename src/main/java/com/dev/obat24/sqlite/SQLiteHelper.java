/*
 * Creates and migrates the app's local SQLite database through the Android SQLiteOpenHelper
 * callbacks. The framework calls onCreate only when the database file is new, and it builds every
 * table in its current shape. When the stored version is below DATABASE_VERSION, the framework
 * calls onUpgrade, which runs each versioned step above the old version in ascending order. Most
 * steps drop and recreate one table, so that table's rows are lost. onDowngrade is called when the
 * stored version is higher, and it leaves the schema as it is.
 */
package com.dev.obat24.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Stored in the database file; raising it makes the next open call onUpgrade with the file's
     * old value. Each new value needs a matching oldVersion < N block in onUpgrade, and onCreate
     * must reach the same schema, because fresh installs never run onUpgrade.
     */
    private static final int DATABASE_VERSION = 16;
    /**
     * File name in the app's database directory; changing it starts a new empty database instead
     * of migrating the old one.
     */
    private static final String DATABASE_NAME = "obat24.db";

    /**
     * Package-private, so only classes in this package can build the helper; the null factory
     * selects the default cursor. Nothing is opened until getReadableDatabase or
     * getWritableDatabase is called.
     */
    SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, for a new file, creating all 18 tables at version 16; IF NOT EXISTS turns a
     * statement into a no-op when its table is already present.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS api(_id INTEGER PRIMARY KEY, key TEXT NOT NULL ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS version(_id INTEGER PRIMARY KEY, version_name TEXT NOT NULL, critical BOOLEAN NOT NULL ); ");
        // UNIQUE on search_query means a repeated query conflicts with the existing row rather
        // than adding a second one; searched_at takes the insert time unless given.
        db.execSQL("CREATE TABLE IF NOT EXISTS search_history(_id INTEGER PRIMARY KEY, search_query TEXT NOT NULL UNIQUE, searched_at DATETIME DEFAULT CURRENT_TIMESTAMP ); ");
        // product_id is UNIQUE, so the cart holds at most one row per product; this shape must
        // stay identical to the version 16 step in onUpgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS cart(_id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL UNIQUE, image TEXT, name TEXT, price DOUBLE, max_qty INTEGER, multiply_qty INTEGER, resep INTEGER, quantity DOUBLE, date_updated DATETIME DEFAULT CURRENT_TIMESTAMP, satuan TEXT, packet INTEGER ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL UNIQUE, username TEXT, password TEXT, name TEXT, last_name TEXT, gender TEXT, prefix TEXT, mobile_phone TEXT, mobile_phone_verified BOOLEAN, referral_code TEXT, birth_date TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS country(country_id INTEGER PRIMARY KEY, country_name TEXT NOT NULL ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS province(province_id INTEGER PRIMARY KEY, province_name TEXT NOT NULL, country_id INTEGER NOT NULL ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS city(city_id INTEGER PRIMARY KEY, city_name TEXT NOT NULL, province_id INTEGER NOT NULL, one_hour_delivery BOOLEAN NOT NULL ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS district(district_id INTEGER PRIMARY KEY, district_name TEXT NOT NULL, city_id INTEGER NOT NULL ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS cart_status(cart_status_id INTEGER PRIMARY KEY, cart_status_message TEXT NOT NULL ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS minimum_payment(_id INTEGER PRIMARY KEY, minimum DOUBLE ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS payment_method(_id INTEGER PRIMARY KEY, payment_id INTEGER NOT NULL UNIQUE, metode TEXT NOT NULL UNIQUE, active BOOLEAN NOT NULL, name TEXT NOT NULL, url_logo TEXT, category TEXT, additional_note TEXT, sort INTEGER, shipping_status TEXT, shipping_list TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS shipping_method(_id INTEGER PRIMARY KEY, shipping_id INTEGER NOT NULL UNIQUE, metode TEXT NOT NULL UNIQUE, active BOOLEAN NOT NULL, name TEXT NOT NULL, url_logo TEXT, sort INTEGER ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS sosmed(_id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE, name_display TEXT, value TEXT ); ");
        // Unlike the other tables, _id here is TEXT, so it is not an alias of SQLite's rowid, and
        // rows are looked up by the unique name.
        db.execSQL("CREATE TABLE IF NOT EXISTS config(_id TEXT PRIMARY KEY, name TEXT NOT NULL UNIQUE, value TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS nps(_id INTEGER PRIMARY KEY, order_code TEXT NOT NULL UNIQUE, outlet_name TEXT, tanggal DATETIME DEFAULT CURRENT_TIMESTAMP, total DOUBLE ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS notif(_id INTEGER PRIMARY KEY, type TEXT NOT NULL UNIQUE, total INTEGER ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS penawaran(_id INTEGER PRIMARY KEY, title TEXT NOT NULL, body TEXT NOT NULL, date_created DATETIME DEFAULT CURRENT_TIMESTAMP, url TEXT NULL, is_read BOOLEAN NOT NULL ); ");
    }

    /**
     * Only delegates; runs on every open, after any create or upgrade has finished.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * The checks are separate ifs, not else-ifs, so an old install runs every later step in order.
     * Example: oldVersion 12 runs steps 13, 14, 15 and 16, which recreates account twice, then
     * payment_method and cart, leaving all four empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Rows are cleared before the column is added; from version 1, step 3 then drops cart
        // anyway.
        if (oldVersion < 2) {
            db.execSQL("DELETE FROM cart");
            db.execSQL("ALTER TABLE cart ADD COLUMN max_qty INTEGER");
        }
        // This shape uses a TEXT _id; step 8 later restores an INTEGER primary key.
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS cart");
            db.execSQL("CREATE TABLE IF NOT EXISTS cart(_id TEXT PRIMARY KEY, product_id INTEGER NOT NULL UNIQUE, image TEXT, name TEXT, price DOUBLE, max_qty INTEGER, quantity DOUBLE, date_updated DATETIME DEFAULT CURRENT_TIMESTAMP ); ");
        }
        // Recreates cart and config, so both lose their rows on any upgrade from below version 4.
        if (oldVersion < 4) {
            db.execSQL("DROP TABLE IF EXISTS cart");
            db.execSQL("CREATE TABLE IF NOT EXISTS cart(_id TEXT PRIMARY KEY, product_id INTEGER NOT NULL UNIQUE, image TEXT, name TEXT, price DOUBLE, max_qty INTEGER, multiply_qty INTEGER, quantity DOUBLE, date_updated DATETIME DEFAULT CURRENT_TIMESTAMP ); ");
            db.execSQL("DROP TABLE IF EXISTS config");
            db.execSQL("CREATE TABLE IF NOT EXISTS config(_id TEXT PRIMARY KEY, name TEXT NOT NULL UNIQUE, value TEXT ); ");
        }
        // Dropping account removes any stored login data; steps 11, 13 and 15 repeat this while
        // adding gender, verification, referral and birth date columns.
        if (oldVersion < 5) {
            db.execSQL("DROP TABLE IF EXISTS account");
            db.execSQL("CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL UNIQUE, username TEXT, password TEXT, name TEXT, last_name TEXT, prefix TEXT, mobile_phone TEXT ); ");
        }
        if (oldVersion < 6) {
            db.execSQL("DROP TABLE IF EXISTS payment_method");
            db.execSQL("CREATE TABLE IF NOT EXISTS payment_method(_id INTEGER PRIMARY KEY, payment_id INTEGER NOT NULL UNIQUE, metode TEXT NOT NULL UNIQUE, active BOOLEAN NOT NULL, name TEXT NOT NULL, url_logo TEXT, category TEXT, sort INTEGER, shipping_status TEXT, shipping_list TEXT ); ");
            db.execSQL("DROP TABLE IF EXISTS shipping_method");
            db.execSQL("CREATE TABLE IF NOT EXISTS shipping_method(_id INTEGER PRIMARY KEY, shipping_id INTEGER NOT NULL UNIQUE, metode TEXT NOT NULL UNIQUE, active BOOLEAN NOT NULL, name TEXT NOT NULL, url_logo TEXT, sort INTEGER ); ");
        }
        if (oldVersion < 7) {
            db.execSQL("DROP TABLE IF EXISTS nps");
            db.execSQL("CREATE TABLE IF NOT EXISTS nps(_id INTEGER PRIMARY KEY, order_code TEXT NOT NULL UNIQUE, outlet_name TEXT, tanggal DATETIME DEFAULT CURRENT_TIMESTAMP, total DOUBLE ); ");
        }
        // Adds the resep column and switches _id back to INTEGER PRIMARY KEY.
        if (oldVersion < 8) {
            db.execSQL("DROP TABLE IF EXISTS cart");
            db.execSQL("CREATE TABLE IF NOT EXISTS cart(_id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL UNIQUE, image TEXT, name TEXT, price DOUBLE, max_qty INTEGER, multiply_qty INTEGER, resep INTEGER, quantity DOUBLE, date_updated DATETIME DEFAULT CURRENT_TIMESTAMP ); ");
        }
        if (oldVersion < 9) {
            db.execSQL("DROP TABLE IF EXISTS cart");
            db.execSQL("CREATE TABLE IF NOT EXISTS cart(_id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL UNIQUE, image TEXT, name TEXT, price DOUBLE, max_qty INTEGER, multiply_qty INTEGER, resep INTEGER, quantity DOUBLE, date_updated DATETIME DEFAULT CURRENT_TIMESTAMP, satuan TEXT ); ");
        }
        if (oldVersion < 10) {
            db.execSQL("DROP TABLE IF EXISTS notif");
            db.execSQL("CREATE TABLE IF NOT EXISTS notif(_id INTEGER PRIMARY KEY, type TEXT NOT NULL UNIQUE, total INTEGER ); ");
        }
        if (oldVersion < 11) {
            db.execSQL("DROP TABLE IF EXISTS account");
            db.execSQL("CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL UNIQUE, username TEXT, password TEXT, name TEXT, last_name TEXT, gender TEXT, prefix TEXT, mobile_phone TEXT ); ");
        }
        // penawaran is recreated with url nullable and is_read required, matching onCreate.
        if (oldVersion < 12) {
            db.execSQL("DROP TABLE IF EXISTS penawaran");
            db.execSQL("CREATE TABLE IF NOT EXISTS penawaran(_id INTEGER PRIMARY KEY, title TEXT NOT NULL, body TEXT NOT NULL, date_created DATETIME DEFAULT CURRENT_TIMESTAMP, url TEXT NULL, is_read BOOLEAN NOT NULL ); ");
        }
        if (oldVersion < 13) {
            db.execSQL("DROP TABLE IF EXISTS account");
            db.execSQL("CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL UNIQUE, username TEXT, password TEXT, name TEXT, last_name TEXT, gender TEXT, prefix TEXT, mobile_phone TEXT, mobile_phone_verified BOOLEAN, referral_code TEXT ); ");
        }
        // Adds additional_note to payment_method; existing methods are dropped and must be loaded
        // again.
        if (oldVersion < 14) {
            db.execSQL("DROP TABLE IF EXISTS payment_method");
            db.execSQL("CREATE TABLE IF NOT EXISTS payment_method(_id INTEGER PRIMARY KEY, payment_id INTEGER NOT NULL UNIQUE, metode TEXT NOT NULL UNIQUE, active BOOLEAN NOT NULL, name TEXT NOT NULL, url_logo TEXT, category TEXT, additional_note TEXT, sort INTEGER, shipping_status TEXT, shipping_list TEXT ); ");
        }
        if (oldVersion < 15) {
            db.execSQL("DROP TABLE IF EXISTS account");
            db.execSQL("CREATE TABLE IF NOT EXISTS account(_id INTEGER PRIMARY KEY, user_id INTEGER NOT NULL UNIQUE, username TEXT, password TEXT, name TEXT, last_name TEXT, gender TEXT, prefix TEXT, mobile_phone TEXT, mobile_phone_verified BOOLEAN, referral_code TEXT, birth_date TEXT ); ");
        }
        // The newest step, adding packet; an upgrade from 15 runs only this block and clears the
        // cart.
        if (oldVersion < 16) {
            db.execSQL("DROP TABLE IF EXISTS cart");
            db.execSQL("CREATE TABLE IF NOT EXISTS cart(_id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL UNIQUE, image TEXT, name TEXT, price DOUBLE, max_qty INTEGER, multiply_qty INTEGER, resep INTEGER, quantity DOUBLE, date_updated DATETIME DEFAULT CURRENT_TIMESTAMP, satuan TEXT, packet INTEGER ); ");
        }
    }

    /**
     * After this returns, the framework records the lower version, so a later upgrade to version
     * 16 reruns every step above that version and drops those tables again.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overridden so a downgrade keeps the existing schema instead of failing.
    }
}
