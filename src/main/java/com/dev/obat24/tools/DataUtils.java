package com.dev.obat24.tools;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Checks on the server's JSON answers and small date conversions.
 */
public class DataUtils {
    private static DataUtils dataUtils;

    /**
     * True when json has the key with a value that is not JSON null.
     */
    public boolean isValid(JsonObject json, String key) {
        return json != null && json.has(key) && !json.get(key).isJsonNull();
    }

    /**
     * True when the key holds a non-empty text (a number counts by its text).
     */
    public boolean isValidString(JsonObject json, String key) {
        return isValid(json, key) && json.get(key).isJsonPrimitive() && !json.get(key).getAsString().isEmpty();
    }

    /**
     * Whole years from birthDate to today: the year goes up only once the birthday of this year
     * has come. Null without a birth date.
     */
    public Integer getAge(Calendar birthDate) {
        if (birthDate == null) return null;

        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birthDate.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birthDate.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birthDate.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Rewrites a date text from one pattern to another, e.g. "05-03-1990" from dd-MM-yyyy to
     * yyyy-MM-dd gives "1990-03-05". A text that does not match the first pattern gives null.
     */
    public String getDateAsFormat(String date, String fromFormat, String toFormat) {
        if (date == null) return null;
        try {
            Date parsed = new SimpleDateFormat(fromFormat, AppUtils.getInstance().getLocale()).parse(date);
            return new SimpleDateFormat(toFormat, AppUtils.getInstance().getLocale()).format(parsed);
        } catch (ParseException e) {
            DebugUtils.getInstance().e("DataUtils", "getDateAsFormat: " + e.getMessage());
            return null;
        }
    }

    public static DataUtils getInstance() {
        if (dataUtils == null) {
            dataUtils = new DataUtils();
        }

        return dataUtils;
    }
}
