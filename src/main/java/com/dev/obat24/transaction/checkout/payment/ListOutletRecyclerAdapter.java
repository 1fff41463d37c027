/*
 * Adapter for the outlet list, with single-choice radio selection tracked by row index. A tap on a
 * row or on its radio button records that index, redraws every row so only that one stays checked,
 * and reports the position to the listener registered through setOnClick. Only the first row shows
 * the note layout.
 */
package com.dev.obat24.transaction.checkout.payment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.tools.LayoutUtils;

import java.util.List;

public class ListOutletRecyclerAdapter extends RecyclerView.Adapter<ListOutletRecyclerAdapter.ListOutletViewHolder> {

    /**
     * -1 means no row is checked; the value is an index into objects, not an outlet id.
     */
    private int lastCheckedPosition = -1;
    BaseActivity activity;
    /**
     * Holds the caller's list rather than a copy, so changes to it appear after a notify.
     */
    List<ListOutlet> objects;

    private OnItemClicked onClick;

    public ListOutletRecyclerAdapter(BaseActivity activity, List<ListOutlet> objects) {
        this.activity           = activity;
        this.objects            = objects;
    }

    /**
     * Does not redraw by itself; rows pick up the new value when they are next bound.
     */
    public void setLastCheckedPosition(int lastCheckedPosition) {
        this.lastCheckedPosition = lastCheckedPosition;
    }

    @Override
    public ListOutletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View listOutletRecycler = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_outlet_recycler, parent, false);

        return new ListOutletViewHolder(listOutletRecycler);
    }

    @Override
    public void onBindViewHolder(final ListOutletViewHolder holder, final int position) {

            holder.name.setText(this.objects.get(position).getName());
            holder.addres.setText(this.objects.get(position).getAddress());
            holder.distance.setText(this.objects.get(position).getDistance()+" KM");
            // Set on every bind, because recycled holders would otherwise keep an old check state.
            holder.selector.setChecked(position == lastCheckedPosition);


            // The captured position stays correct because notifyDataSetChanged rebinds every row.
            // setOnClick must be called before any tap, or onClick is null.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastCheckedPosition = position;
                    notifyDataSetChanged();
                    onClick.onItemClick(position, holder);
                }
            });


            // The radio button gets the same handler, so a tap that lands on it also selects the
            // row.
            holder.selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastCheckedPosition = position;
                    notifyDataSetChanged();
                    onClick.onItemClick(position, holder);
                }
            });

            // Visibility is reset on every bind, so recycled views do not carry the note onto
            // other rows.
            boolean showNote = position == 0 ? true : false;
            LayoutUtils.getInstance().setVisibility(holder.layoutNote, showNote);

    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public static class ListOutletViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView name, distance, addres;
        public RadioButton selector;
        public View layoutNote;

        public ListOutletViewHolder(View item) {
            super(item);

            itemView    = item;
            name        = (TextView) item.findViewById(R.id.list_outlet_name);
            distance    = (TextView) item.findViewById(R.id.list_outlet_distance);
            addres      = (TextView) item.findViewById(R.id.list_outlet_address);
            selector    = (RadioButton) item.findViewById(R.id.list_outlet_radio_button);
            layoutNote  = item.findViewById(R.id.layoutNote);
        }
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * Implemented by the screen that hosts the list; it receives the tapped index and its holder.
     */
    public interface OnItemClicked {
        public void onItemClick(int position, ListOutletViewHolder view);
    }
}
