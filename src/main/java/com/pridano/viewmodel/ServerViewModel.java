/*
 * Exposes the server list as LiveData, asking ServerRepository only on the first call.
 */
package com.pridano.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.pridano.model.ServerModel;
import com.pridano.repository.ServerRepository;

import java.util.List;

public class ServerViewModel extends ViewModel {

    private final ServerRepository repository = new ServerRepository();
    private LiveData<List<ServerModel>> serverList;

    public LiveData<List<ServerModel>> getServers() {
        // Lazy caching keeps observers on one LiveData across calls, so the repository is queried
        // once per ViewModel instance.
        if (serverList == null) {
            serverList = repository.getServers();
        }
        return serverList;
    }
}
