/*
 * Shows the special-offer notifications kept in the local database in a vertical list and lets the
 * user mark them read. onCreate wires listPenawaran into the adapter, then loadDataPenawaran fills
 * it from getDbHelper. Both the menu action and an item click write the read state to the
 * database, clear the list and reload it, so the database decides each row's mark. A clicked item
 * may also open its url through RedirectHelper after the url is normalised.
 */
package com.dev.obat24.home.notifikasi;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.RedirectHelper;

import java.util.ArrayList;
import java.util.List;

public class NotifikasiPenawaranActivity extends ApiSupportedActivity implements NotifikasiPenawaranRecyclerAdapter.OnItemClicked {

    Toolbar toolbar;

    RecyclerView penawaranRecycler;
    TextView penawaranEmpty;

    NotifikasiPenawaranRecyclerAdapter penawaranAdapter;
    List<NotifikasiPenawaran> listPenawaran;
    LinearLayoutManager layoutPenawaran;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifikasi_penawaran_activity);

        DebugUtils.getInstance().v("Create NotifikasiPenawaranActivity");

        toolbar = (Toolbar) findViewById(R.id.notifikasi_penawaran_activity_toolbar);

        penawaranRecycler = findViewById(R.id.notifikasi_penawaran_activity_recycler);
        penawaranEmpty = findViewById(R.id.notifikasi_penawaran_activity_empty);

        initToolbar(toolbar, "Penawaran Khusus");

        // This one list instance is handed to the adapter, so later loads must clear and refill it
        // in place rather than replace it.
        listPenawaran = new ArrayList<NotifikasiPenawaran>();

        penawaranAdapter = new NotifikasiPenawaranRecyclerAdapter(this, listPenawaran);
        layoutPenawaran = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        penawaranRecycler.setLayoutManager(layoutPenawaran);
        penawaranRecycler.setAdapter(penawaranAdapter);

        penawaranAdapter.setOnClick(this);

        loadDataPenawaran();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_notifikasi_penawaran, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Marking all read goes through the database first, and the list is then rebuilt from it.
        if(item.getItemId() == R.id.menu_tandai_dibaca) {
            // tandai semua dibaca
            getDbHelper().readAllNotifPenawaran();

            // notif adapter: the rows are read again, so their marks follow the stored state
            listPenawaran.clear();
            loadDataPenawaran();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void loadDataPenawaran() {
        // Rows are appended to listPenawaran, so callers clear it first; otherwise each reload
        // would duplicate the entries.
        List<NotifikasiPenawaran> listTemp = getDbHelper().getPenawaran();

        // With no stored offers the empty-state text is shown and the recycler is not notified.
        if(listTemp.size() > 0) {
            penawaranEmpty.setVisibility(View.GONE);
            for(int i = 0; i < listTemp.size(); i++) {
                listPenawaran.add(new NotifikasiPenawaran(listTemp.get(i).getId(), listTemp.get(i).getTitle(), listTemp.get(i).getBody(), listTemp.get(i).getDate(), listTemp.get(i).getUrl(), listTemp.get(i).getIsRead()));
            }

            penawaranAdapter.notifyDataSetChanged();
        } else {
            penawaranEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position, NotifikasiPenawaranRecyclerAdapter.NotifikasiPenawaranViewHolder holder) {
        // atur url klik
        Integer id = listPenawaran.get(position).getId();
        String url = listPenawaran.get(position).getUrl();

        // Hides the unread mark on this holder right away. The read state is stored in the
        // database by id, and the list is then reloaded from it.
        holder.mark.setVisibility(View.GONE);
        getDbHelper().readNotifPenawaran(id);
        listPenawaran.clear();
        loadDataPenawaran();

        // An empty url only marks the item read and opens nothing.
        if(!url.isEmpty()) {
            // check if contains http
            if(!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
                url = "http://" + url;
            }

            // delete the last slash char
            if(url.charAt(url.length() - 1) == '/') {
                url = url.substring(0, url.length() - 1);
            }

            // launch its url
            if(!(url.toLowerCase().equals("https://www.pharmacy.example") || url.toLowerCase().equals("http://www.pharmacy.example") || url.toLowerCase().equals("https://pharmacy.example") || url.toLowerCase().equals("http://pharmacy.example"))) {
                // redirect to its urls
                (new RedirectHelper(this)).setUri(url).redirectHandled();
            }
        }
    }

}
