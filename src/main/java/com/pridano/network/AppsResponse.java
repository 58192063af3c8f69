/*
 * Typed result of get_apps.php: a success flag and the list of AppModel entries, read through
 * getters.
 */
package com.pridano.network;

import com.pridano.model.AppModel;

import java.util.List;

public class AppsResponse {

    private boolean success;

    private List<AppModel> apps;

    public boolean isSuccess() {
        return success;
    }

    public List<AppModel> getApps() {
        return apps;
    }
}
