/*
 * Renders Menu entries as grid cells from home_fragment_beranda_recycler. Each bind sets the
 * title, the icon resource and the entry's own click listener, and hides both border views. The
 * adapter keeps the caller's list itself and reads it by position.
 */
package com.dev.obat24.home.beranda;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.obat24.R;

import java.util.List;

public class MenuRecyclerAdapter extends RecyclerView.Adapter<MenuRecyclerAdapter.MenuViewHolder> {
    AppCompatActivity activity;
    List<Menu> menuList;

    /**
     * Caches the text, icon and the two border views of one cell.
     */
    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView textView;
        public ImageView imageView;
        public View borderRight;
        public View borderBottom;

        public MenuViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.textView = (TextView) itemView.findViewById(R.id.home_fragment_beranda_menu_text);
            this.imageView = (ImageView) itemView.findViewById(R.id.home_fragment_beranda_menu_image);
            this.borderRight = itemView.findViewById(R.id.home_fragment_beranda_border_right);
            this.borderBottom = itemView.findViewById(R.id.home_fragment_beranda_border_bottom);
        }
    }

    public MenuRecyclerAdapter(AppCompatActivity activity, List<Menu> menuList) {
        this.activity = activity;
        this.menuList = menuList;
    }

    @Override
    public MenuRecyclerAdapter.MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.home_fragment_beranda_recycler, viewGroup, false);

        MenuViewHolder ptvh = new MenuViewHolder(view);
        return ptvh;
    }

    @Override
    public void onBindViewHolder(MenuRecyclerAdapter.MenuViewHolder holder, int position) {
        Menu menu = menuList.get(position);

        holder.textView.setText(menu.getTitle());
        // The image is a drawable resource id taken from Menu.getImage.
        holder.imageView.setImageResource(menu.getImage());
        // Replaces any listener left from an earlier bind, so a recycled cell always acts for its
        // current entry.
        holder.itemView.setOnClickListener(menu.onClickListener);
        // Both borders are hidden for every cell, whatever its row or column.
        holder.borderRight.setVisibility(View.GONE);
        holder.borderBottom.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }
}
