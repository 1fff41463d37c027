/*
 * Builds the account settings screen as three vertical lists of icon-and-text rows, whose content
 * depends on whether an account is logged in. The SQLite helper is created while the view is
 * inflated and read once the activity exists. Its logged-in account chooses which rows go into the
 * user list and whether the logout list and its divider appear. Each row carries one of the tag
 * constants declared at the end, and PengaturanRecyclerAdapter switches on that tag to fill in the
 * description and handle taps.
 */
package com.dev.obat24.home.pengaturan;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.BaseFragment;
import com.dev.obat24.base.BaseListRecyclerObject;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.tools.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentPengaturan extends BaseFragment {

    RecyclerView recyclerViewUser, recyclerViewK24klik, recyclerViewLogout;
    public PengaturanRecyclerAdapter userAdapter;
    View lineDua;

    /**
     * Created in onCreateView and first read in onActivityCreated, so it relies on that lifecycle
     * order.
     */
    SQLiteDatabaseHelper sqLiteDatabaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment_akun_saya_recycler, container, false);

        DebugUtils.getInstance().v("onCreate: FragmentPengaturan");

        sqLiteDatabaseHelper = new SQLiteDatabaseHelper(getActivity());

        recyclerViewUser = (RecyclerView) view.findViewById(R.id.home_fragment_akun_saya_user_recycler);
        recyclerViewK24klik = (RecyclerView) view.findViewById(R.id.home_fragment_akun_saya_k24klik_recycler);
        recyclerViewLogout = (RecyclerView) view.findViewById(R.id.home_fragment_akun_saya_logout_recycler);
        lineDua = view.findViewById(R.id.home_fragment_akun_saya_line_dua);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null account means no one is logged in. That decides the profile/login/register,
        // voucher and logout rows below.
        Account account = sqLiteDatabaseHelper.getLoggedinAccount();
        List<BaseListRecyclerObject> userList = new ArrayList<>();
        List<BaseListRecyclerObject> k24klikList = new ArrayList<>();
        List<BaseListRecyclerObject> logoutList = new ArrayList<>();

        // The user list always has four rows. Logged in, they are notification, profile, point and
        // voucher. Logged out, they are notification, login, register and point.
        userList.add(new BaseListRecyclerObject(R.drawable.ic_menu_notification, getString(R.string.pengaturan_notif), TAG_PENGATURAN_NOTIF));

        if (account != null)
            userList.add(new BaseListRecyclerObject(R.drawable.ic_menu_profile, getString(R.string.pengaturan_profil), TAG_PENGATURAN_PROFIL));
        else {
            userList.add(new BaseListRecyclerObject(R.drawable.ic_menu_logout, getString(R.string.pengaturan_login), TAG_PENGATURAN_LOGIN));
            userList.add(new BaseListRecyclerObject(R.drawable.ic_menu_daftar, getString(R.string.pengaturan_daftar), TAG_PENGATURAN_REGISTER));
        }

        userList.add(new BaseListRecyclerObject(R.drawable.ic_menu_points, getString(R.string.pengaturan_k24klikpoint), TAG_PENGATURAN_K24KLIKPOINT));

        /// IF LOGGEDIN
        if (account != null)
            userList.add(new BaseListRecyclerObject(R.drawable.ic_menu_voucher, getString(R.string.pengaturan_voucher), TAG_PENGATURAN_VOUCHER));

        recyclerViewUser.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Kept in a public field so its badge methods can be called on it later. The other two
        // adapters are not kept.
        userAdapter = new PengaturanRecyclerAdapter((BaseActivity) getActivity(), userList);
        recyclerViewUser.setAdapter(userAdapter);

        /// K24klik
        k24klikList.add(new BaseListRecyclerObject(R.drawable.ic_menu_rate, getString(R.string.pengaturan_rate), TAG_PENGATURAN_RATING));
        k24klikList.add(new BaseListRecyclerObject(R.drawable.ic_menu_about, getString(R.string.pengaturan_about), TAG_PENGATURAN_TENTANG));

        recyclerViewK24klik.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The rating and about rows appear in both states.
        recyclerViewK24klik.setAdapter(new PengaturanRecyclerAdapter((BaseActivity) getActivity(), k24klikList));

        // Only a logged-in account gets the divider and the logout row. Logged out, the logout
        // recycler is given neither a layout manager nor an adapter.
        if (account != null) {
            lineDua.setVisibility(View.VISIBLE);

            /// Logout
            logoutList.add(new BaseListRecyclerObject(R.drawable.ic_menu_logout, getString(R.string.pengaturan_logout), TAG_PENGATURAN_LOGOUT));
            recyclerViewLogout.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerViewLogout.setAdapter(new PengaturanRecyclerAdapter((BaseActivity) getActivity(), logoutList));
        } else
            lineDua.setVisibility(View.GONE);
    }

    /**
     * These are compile-time constants because the adapter uses them as case labels in a switch on
     * String. A row's tag must equal one of them exactly to get a description or a tap action.
     */
    public static final String TAG_PENGATURAN_NOTIF = "TAG_PENGATURAN_NOTIF";
    public static final String TAG_PENGATURAN_PROFIL = "TAG_PENGATURAN_PROFIL";
    public static final String TAG_PENGATURAN_LOGIN = "TAG_PENGATURAN_LOGIN";
    public static final String TAG_PENGATURAN_REGISTER = "TAG_PENGATURAN_REGISTER";
    public static final String TAG_PENGATURAN_K24KLIKPOINT = "TAG_PENGATURAN_K24KLIKPOINT";
    public static final String TAG_PENGATURAN_VOUCHER = "TAG_PENGATURAN_VOUCHER";
    public static final String TAG_PENGATURAN_RATING = "TAG_PENGATURAN_RATING";
    public static final String TAG_PENGATURAN_TENTANG = "TAG_PENGATURAN_TENTANG";
    public static final String TAG_PENGATURAN_LOGOUT = "TAG_PENGATURAN_LOGOUT";
}
