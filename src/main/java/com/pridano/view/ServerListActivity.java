/*
 * Shows servers in a two-column grid and opens the tapped server's URL in WebViewActivity. The
 * ServerViewModel supplies the list through LiveData; each non-null emission replaces the contents
 * of serverList, the same list the adapter was built with, and notifyDataSetChanged redraws the
 * grid. The click listener reads from that shared list by position, so it always resolves against
 * the latest data.
 */
package com.pridano.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridano.R;
import com.pridano.adapter.ServerAdapter;
import com.pridano.model.ServerModel;
import com.pridano.utils.PageHeader;
import com.pridano.viewmodel.ServerViewModel;

import java.util.ArrayList;
import java.util.List;

public class ServerListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ServerAdapter serverAdapter;
    private List<ServerModel> serverList;
    private ServerViewModel viewModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        setUpHeading();

        // RecyclerView Intialize and Adapter Intialize
        serverList = new ArrayList<>();
        recyclerView = findViewById(R.id.recyclerViewId);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        serverAdapter = new ServerAdapter(serverList, new ServerAdapter.OnServerClickListener() {
            @Override
            public void onServerClick(int position) {
                // The position comes from the adapter and indexes the shared serverList; the URL
                // is passed under the "url" extra key that WebViewActivity reads.
                String url = serverList.get(position).getServer_url();
                Intent intent = new Intent(ServerListActivity.this, WebViewActivity.class);
                intent.putExtra("url",url);
                startActivity(intent);
            }
        },this);
        recyclerView.setAdapter(serverAdapter);

        // Fetched through ViewModelProvider so the same ServerViewModel, and its loaded servers,
        // survives rotation instead of being refetched.
        viewModel = new ViewModelProvider(this).get(ServerViewModel.class);
        // Observing with this activity as owner stops updates once it is destroyed; a null list is
        // skipped, leaving whatever was shown before.
        viewModel.getServers().observe(this, servers -> {
            if (servers != null) {
                serverList.clear();
                serverList.addAll(servers);
                serverAdapter.notifyDataSetChanged();
            }
        });
    }
    private void setUpHeading(){
        PageHeader.setup(
                this,
                "Movie Server",
                "High-Speed BDIX Media & FTP Servers"
        );
    }



}
