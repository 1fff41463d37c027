package com.dev.obat24.tools;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The date picker dialog of the forms. The picked date is written into the editor as dd-MM-yyyy
 * and handed to the callback, whichever of the two is set. It opens on the date given with
 * setDate, else on today moved back by setYearSubtract years (birth dates).
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String EDITOR_DATE_FORMAT = "dd-MM-yyyy";

    private DatePickerCallback callback;
    private EditText editor;
    private Integer year;
    private Integer month;
    private Integer day;
    private int yearSubtract = 0;
    private boolean dateMaxCurrentTime = false;
    private boolean dateMinCurrentTime = false;
    private boolean yearFirst = false;
    private boolean yearShown = false;

    public DatePickerFragment setCallback(DatePickerCallback callback) {
        this.callback = callback;
        return this;
    }

    public DatePickerFragment setEditor(EditText editor) {
        this.editor = editor;
        return this;
    }

    /**
     * month is zero-based.
     */
    public DatePickerFragment setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        return this;
    }

    public DatePickerFragment setYearSubtract(int yearSubtract) {
        this.yearSubtract = yearSubtract;
        return this;
    }

    /**
     * No date after today can be picked.
     */
    public DatePickerFragment setDateMaxCurrentTime() {
        this.dateMaxCurrentTime = true;
        return this;
    }

    /**
     * No date before today can be picked.
     */
    public DatePickerFragment setDateMinCurrentTime() {
        this.dateMinCurrentTime = true;
        return this;
    }

    /**
     * The dialog opens on its year list, so a birth year is chosen before month and day.
     */
    public DatePickerFragment showYearFirst() {
        this.yearFirst = true;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        if (year != null && month != null && day != null) {
            calendar.set(year, month, day);
        } else {
            calendar.add(Calendar.YEAR, -yearSubtract);
        }

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (dateMaxCurrentTime) {
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        if (dateMinCurrentTime) {
            // A second back, so that today itself stays selectable.
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The calendar-style picker has no call to open its year list; its year header opens it
        // when clicked.
        if (yearFirst && !yearShown && getDialog() != null) {
            int id = Resources.getSystem().getIdentifier("date_picker_header_year", "id", "android");
            View yearView = id != 0 ? getDialog().findViewById(id) : null;
            if (yearView != null) {
                yearView.performClick();
            }
            yearShown = true;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (editor != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            editor.setText(new SimpleDateFormat(EDITOR_DATE_FORMAT, AppUtils.getInstance().getLocale()).format(calendar.getTime()));
        }
        if (callback != null) {
            callback.onDatePickerSet(day, month, year);
        }
    }
}
