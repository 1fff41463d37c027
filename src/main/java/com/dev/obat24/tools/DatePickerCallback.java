package com.dev.obat24.tools;

/**
 * Receives the date picked in a DatePickerFragment. month is zero-based, as Calendar counts it.
 */
public interface DatePickerCallback {
    void onDatePickerSet(Integer day, Integer month, Integer year);
}
