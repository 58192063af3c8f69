/*
 * Read-only record of a server's id, name, URL, type and logo. Nothing here assigns the fields, so
 * they stay null unless a reflective mapper fills them by their snake_case names.
 */
package com.pridano.model;

public class ServerModel {

    private String server_id;
    private String server_name;
    private String server_url;
    private String server_type;
    private String server_logo;


    public String getServer_id() {
        return server_id;
    }

    public String getServer_name() {
        return server_name;
    }

    public String getServer_url() {
        return server_url;
    }

    public String getServer_type() {
        return server_type;
    }

    public String getServer_logo() {
        return server_logo;
    }

}
