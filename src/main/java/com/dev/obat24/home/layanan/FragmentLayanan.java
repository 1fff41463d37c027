/*
 * Shows a two-column grid of service tiles and hands tile taps to LayananRecyclerAdapter, which
 * calls back into initZopimChat for the live chat tile. onCreate builds the tile list and the
 * adapter. onCreateView only inflates the layout and finds the RecyclerView, and onActivityCreated
 * attaches the adapter, so the view must exist before the grid is wired. A granted overlay
 * permission result also leads to initZopimChat.
 */
package com.dev.obat24.home.layanan;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dev.obat24.R;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.base.BaseListRecyclerObject;
import com.dev.obat24.chat.ChatUtils;
import com.dev.obat24.tools.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentLayanan extends BaseFragment {

    /**
     * Each tile carries one of these tags, and the adapter's switch picks the action from it; a
     * tile whose tag has no case there does nothing when tapped.
     */
    public final static String TAG_LAYANAN_LIVE_CHAT = "TAG_LAYANAN_LIVE_CHAT";
    public final static String TAG_LAYANAN_PREORDER = "TAG_LAYANAN_PREORDER";
    public final static String TAG_LAYANAN_LACAK = "TAG_LAYANAN_LACAK";
    public final static String TAG_LAYANAN_KONFIRMASI = "TAG_LAYANAN_KONFIRMASI";
    public final static String TAG_LAYANAN_BANTUAN = "TAG_LAYANAN_BANTUAN";
    public final static String TAG_LAYANAN_MEDICALL = "TAG_LAYANAN_MEDICALL";
    public static final String TAG_LAYANAN_WISHLIST = "TAG_LAYANAN_WISHLIST";
    public static final String TAG_LAYANAN_FSOFT = "TAG_LAYANAN_FSOFT";

    /**
     * The adapter keeps this same list object, so items added here later show in the grid once the
     * adapter is notified.
     */
    public List<BaseListRecyclerObject> layanan;
    public boolean medicallHasBeenAdded = false;
    public boolean disabledRequestHasBeenAdded = false;
    public boolean fSoftHasBeenAdded = false;

    public static final int INDICATOR_INTENT_PERMISSION_OVERLAY = 15;
    public static final int REQUEST_PERMISSION_SYSTEM_ALERT_WINDOW = 12;

    RecyclerView recyclerView;
    public LayananRecyclerAdapter recyclerViewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is rebuilt on every onCreate with four tiles in fixed order: live chat,
        // wishlist, payment confirmation, help.
        layanan = new ArrayList<>();
        layanan.add(new BaseListRecyclerObject(R.drawable.layanan_live_chat_50dp, getString(R.string.home_tab_livechat), TAG_LAYANAN_LIVE_CHAT));
        layanan.add(new BaseListRecyclerObject(R.drawable.bookmarks_add, getString(R.string.home_tab_wishlist), TAG_LAYANAN_WISHLIST));
        layanan.add(new BaseListRecyclerObject(R.drawable.layanan_konfirmasi_pembayaran_50dp, getString(R.string.layanan_konfirmasi_pembayaran), TAG_LAYANAN_KONFIRMASI));
        layanan.add(new BaseListRecyclerObject(R.drawable.layanan_bantuan_50dp, getString(R.string.layanan_bantuan), TAG_LAYANAN_BANTUAN));
        // The host activity must be a BaseActivity, or this cast throws ClassCastException.
        recyclerViewAdapter = new LayananRecyclerAdapter((BaseActivity) getActivity(), this, layanan);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_layanan, container, false);
        DebugUtils.getInstance().v("onCreate: FragmentLayanan");

        recyclerView = (RecyclerView) view.findViewById(R.id.home_fragment_layanan_recycler);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Two columns, so the four starting tiles fill two rows.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(recyclerViewAdapter);
        // Nested scrolling is turned off so the grid moves with its scrolling parent instead of
        // scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        // The tiles that the stored config adds, whether init answered before or after.
        if (getActivity() instanceof MenuActivity) ((MenuActivity) getActivity()).onResumeOrCallInitDone();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_PERMISSION_SYSTEM_ALERT_WINDOW:
            // Callback ketika user reject atau grant permission untuk draw over other app
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initZopimChat();
            }
            break;
        }
        // Every request code, handled here or not, still reaches the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reached both from the permission result and from the live chat tile; it starts chat through
     * the ChatUtils singleton with the host activity.
     */
    public void initZopimChat() {
        ChatUtils.getInstance().initChat(act());
    }

}
