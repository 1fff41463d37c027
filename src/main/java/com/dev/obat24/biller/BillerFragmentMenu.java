/*
 * Shows the biller product categories as a four-column grid of icons, and opens BillerItemActivity
 * for the tapped category. The host activity must pass itself in through setActivity and deliver
 * the menu list through setMenu after onCreateView has found the RecyclerView.
 */
package com.dev.obat24.biller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dev.obat24.R;
import com.dev.obat24.home.beranda.Menu;
import com.dev.obat24.home.beranda.MenuRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class BillerFragmentMenu extends Fragment {
    BillerMainActivity billerMainActivity;
    RecyclerView menuRecycler;
    List<Menu> menuList = new ArrayList<>();

    public BillerFragmentMenu(){}

    public void setActivity(BillerMainActivity act) {
        billerMainActivity = act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.biller_fragment_menu, container, false);

        menuRecycler = (RecyclerView)view.findViewById(R.id.biller_fragment_menu_recycler);

        return view;
    }

    /**
     * Rebuilds the grid from scratch on each call. Entries that are not active are skipped, so
     * only active categories appear, and an empty or all-inactive list gives an empty grid.
     */
    public void setMenu(List<BillerMenu> list) {
        menuList.clear();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isActive()) {
                Menu item = new Menu().setTitle(list.get(i).getTitle())
                    .setType(list.get(i).getType())
                    .setImage(list.get(i).getImage());

                // setOnClick already stores the listener on the item; this assignment stores that
                // same object again.
                item.onClickListener = setOnClick(item);
                menuList.add(item);
            }
        }

        menuRecycler.setLayoutManager(new GridLayoutManager(billerMainActivity, 4));
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setAdapter(new MenuRecyclerAdapter(billerMainActivity, menuList));
        menuRecycler.setNestedScrollingEnabled(false);
    }

    /**
     * Builds the listener, keeps it on the menu item and returns it. The title and type are read
     * from the item when it is tapped.
     */
    private View.OnClickListener setOnClick(final Menu menu) {
        menu.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(billerMainActivity, BillerItemActivity.class);
                intent.putExtra("INDICATOR_EXTRA_TITLE", menu.getTitle());
                intent.putExtra("INDICATOR_EXTRA_TYPE", menu.getType());
                billerMainActivity.startActivity(intent);
            }
        };
        return menu.onClickListener;
    }

}
