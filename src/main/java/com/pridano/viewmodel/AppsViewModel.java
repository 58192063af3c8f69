/*
 * Exposes the app list to the UI as LiveData, fetching it from AppsRepository only on the first
 * call and handing back that same LiveData afterwards.
 */
package com.pridano.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.pridano.model.AppModel;
import com.pridano.repository.AppsRepository;

import java.util.List;

public class AppsViewModel extends ViewModel {

    private final AppsRepository repository = new AppsRepository();
    private LiveData<List<AppModel>> appsList;

    public LiveData<List<AppModel>> getAppsList() {
        if (appsList == null) {
            appsList = repository.getApps();
        }
        return appsList;
    }
}
