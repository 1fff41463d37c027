/*
 * Single-choice radio list used by either the filter-option screen or the sort screen, depending
 * on which constructor built it. Each item is a String array: element 0 is the shown label and
 * element 1 is the value passed to the screen. Selection state is kept across holders as two
 * RadioButton references: defaultRadio for row 0 and lastRadio for the current choice. On bind,
 * the row whose value equals the screen's selected value is checked and its value is pushed back
 * to the screen. Taps uncheck the old buttons, check the tapped one and push its value through the
 * same three calls.
 */
package com.dev.obat24.product.list;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dev.obat24.R;

import java.util.List;

public class DynamicListOptionRecyclerAdapter extends RecyclerView.Adapter<DynamicListOptionRecyclerAdapter.DynamicListOptionViewHolder> {
    private ProductFilterOptionActivity activityFilter;
    /**
     * Exactly one of activityFilter and activitySorting is set; the constructor used decides
     * which, and every branch checks the filter first.
     */
    private ProductSortActivity activitySorting;
    private List<String[]> items;
    /**
     * These are references to recycled views, not positions, so they may end up pointing at a
     * holder that now shows another row.
     */
    private RadioButton lastRadio, defaultRadio;

    DynamicListOptionRecyclerAdapter(ProductFilterOptionActivity act, List<String[]> items) {
        this.activityFilter = act;
        this.items = items;
    }

    DynamicListOptionRecyclerAdapter(ProductSortActivity act, List<String[]> items) {
        this.activitySorting = act;
        this.items = items;
    }

    public static class DynamicListOptionViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        RadioButton radio;
        public TextView text;

        DynamicListOptionViewHolder(View view) {
            super(view);
            itemView = view;

            radio = (RadioButton) view.findViewById(R.id.dynamic_list_item_option_radio);
            text = (TextView) view.findViewById(R.id.dynamic_list_item_option_text);
        }
    }

    @Override
    public DynamicListOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dynamic_list_option_item, parent, false);

        DynamicListOptionViewHolder vh = new DynamicListOptionViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final DynamicListOptionViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        holder.text.setText(items.get(position)[0]);
        // Reset first so a reused holder does not keep the check from the row it showed before.
        holder.radio.setChecked(false);
        // Row 0 is the default choice. defaultRadio is cleared when row 0's holder is reused for
        // another row.
        if (position == 0) {
            defaultRadio = holder.radio;
        } else if (defaultRadio == holder.radio) {
            defaultRadio = null;
        }

        // The filter branch unchecks the default before checking the selection. The sort branch
        // skips that step and only checks the default when nothing is selected.
        if (activityFilter != null) {
            if (defaultRadio != null) {
                defaultRadio.setChecked(false);
            }
            String selectedValue = activityFilter.getSelectedValue();
            // A null or empty selected value means no choice yet, so row 0 is checked; for
            // example, a selected value of "" with row 0 bound leaves row 0 checked.
            if (defaultRadio != null && (selectedValue == null || selectedValue.isEmpty())) {
                defaultRadio.setChecked(true);
            }
            if (selectedValue != null && selectedValue.equals(items.get(position)[1])) {
                lastRadio = holder.radio;
                lastRadio.setChecked(true);

                // These three calls run on every bind of the matching row, so scrolling it back
                // into view sends the same value to the screen again.
                activityFilter.setValue(items.get(position)[1]);
                activityFilter.setSelectedValue(items.get(position)[1]);
                activityFilter.addTmpFilterAndSort(items.get(position)[1]);
            }
        } else if (activitySorting != null) {
            String selectedValue = activitySorting.getSelectedValue();

            if (defaultRadio != null && (selectedValue == null || selectedValue.isEmpty())) {
                defaultRadio.setChecked(true);
            }

            if (selectedValue != null && selectedValue.equals(items.get(position)[1])) {
                lastRadio = holder.radio;
                lastRadio.setChecked(true);

                activitySorting.setValue(items.get(position)[1]);
                activitySorting.setSelectedValue(items.get(position)[1]);
                activitySorting.addTmpFilterAndSort(items.get(position)[1]);
            }
        }


        // Position is captured as final at bind time, which the SuppressLint allows; the listener
        // therefore uses the bound row's value.
        holder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both old references are unchecked before this one is checked, so at most one of
                // those views shows as checked.
                if (defaultRadio != null) {
                    defaultRadio.setChecked(false);
                }
                if (lastRadio != null) {
                    lastRadio.setChecked(false);
                }

                lastRadio = holder.radio;
                holder.radio.setChecked(true);

                if (activityFilter != null) {
                    activityFilter.setValue(items.get(position)[1]);
                    activityFilter.setSelectedValue(items.get(position)[1]);
                    activityFilter.addTmpFilterAndSort(items.get(position)[1]);
                } else if (activitySorting != null) {
                    activitySorting.setValue(items.get(position)[1]);
                    activitySorting.setSelectedValue(items.get(position)[1]);
                    activitySorting.addTmpFilterAndSort(items.get(position)[1]);
                }


            }
        });


        // Tapping the row unchecks the default and lastRadio before selecting this option.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (defaultRadio != null) {
                    defaultRadio.setChecked(false);
                }
                if (lastRadio != null) {
                    lastRadio.setChecked(false);
                }

                lastRadio = holder.radio;
                holder.radio.setChecked(true);

                if (activityFilter != null) {
                    activityFilter.setValue(items.get(position)[1]);
                    activityFilter.setSelectedValue(items.get(position)[1]);
                    activityFilter.addTmpFilterAndSort(items.get(position)[1]);
                } else if (activitySorting != null) {
                    activitySorting.setValue(items.get(position)[1]);
                    activitySorting.setSelectedValue(items.get(position)[1]);
                    activitySorting.addTmpFilterAndSort(items.get(position)[1]);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Moves the check back to row 0 without calling the screen's setters. It does nothing until
     * both row 0 has been bound and some option has been chosen.
     */
    public void selectToDefault() {
        if (defaultRadio != null && lastRadio != null) {
            lastRadio.setChecked(false);
            defaultRadio.setChecked(true);
            lastRadio = defaultRadio;
        }
    }
}
