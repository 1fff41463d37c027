/*
 * An AppCompatSpinner that also calls its OnItemSelectedListener when the already selected
 * position is selected again, which the stock spinner does not report. Both setSelection overloads
 * note whether the position is unchanged, delegate, and then invoke the listener directly for
 * repeats.
 */
package com.dev.obat24.base.object;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class BaseSpinner extends AppCompatSpinner {

    public BaseSpinner(Context context) {
        super(context);
    }

    public BaseSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // This is computed before super.setSelection, because afterwards the position would always
        // equal the selected one.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener()
                    .onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener()
                    .onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
