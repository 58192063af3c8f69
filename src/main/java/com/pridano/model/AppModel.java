/*
 * Holds one app entry's id, file location and version name. Gson fills these from the snake_case
 * JSON keys named in the annotations, and each value is null until it is set.
 */
package com.pridano.model;

import com.google.gson.annotations.SerializedName;

public class AppModel {

    @SerializedName("id")
    private String id;

    /**
     * The annotation value is the JSON key, so renaming this Java field leaves the mapping intact.
     */
    @SerializedName("file_location")
    private String fileLocation;

    @SerializedName("version_name")
    private String versionName;

    // Constructor
    public AppModel() {
    }

    // Getters
    public String getId() {
        return id;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public String getVersionName() {
        return versionName;
    }

    // Setters
    public void setId(String id) {
        this.id = id;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
