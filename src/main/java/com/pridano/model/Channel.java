/*
 * Describes one channel by id, name, link, category, an optional image URL and an active flag, and
 * every one of them can be changed through a setter. The three constructors differ only in what
 * they leave to defaults: the shortest leaves the image URL null, and the two shorter ones mark
 * the channel active. Implementing Serializable lets the whole object pass through Java
 * serialization, since every field is a String or a boolean.
 */
package com.pridano.model;

import java.io.Serializable;

public class Channel implements Serializable {

    private String channelId;
    private String channelName;
    private String channelLink;
    private String channelCategory;
    /**
     * Starts true under the four- and five-argument constructors, and only the six-argument
     * constructor or setChannelActive can make it false.
     */
    private boolean isChannelActive;
    /**
     * Stays null when the four-argument constructor is used, so readers of getChannelImageUrl must
     * allow for a missing image.
     */
    private String channelImageUrl;

    public Channel(String channelId, String channelName, String channelLink, String channelCategory) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelLink = channelLink;
        this.channelCategory = channelCategory;
        this.isChannelActive = true;
    }


    public Channel(String channelId, String channelName, String channelLink, String channelCategory, String channelImageUrl) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelLink = channelLink;
        this.channelCategory = channelCategory;
        this.channelImageUrl = channelImageUrl;
        this.isChannelActive = true;
    }

    public Channel(String channelId, String channelName, String channelLink, String channelCategory, String channelImageUrl, boolean isChannelActive) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelLink = channelLink;
        this.channelCategory = channelCategory;
        this.channelImageUrl = channelImageUrl;
        this.isChannelActive = isChannelActive;
    }

    /**
     * The getter keeps the field's own is-prefixed name rather than adding a second prefix.
     */
    public boolean isChannelActive() {
        return isChannelActive;
    }

    public void setChannelActive(boolean channelActive) {
        isChannelActive = channelActive;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelLink() {
        return channelLink;
    }

    public void setChannelLink(String channelLink) {
        this.channelLink = channelLink;
    }

    public String getChannelCategory() {
        return channelCategory;
    }

    public void setChannelCategory(String channelCategory) {
        this.channelCategory = channelCategory;
    }

    public String getChannelImageUrl() {
        return channelImageUrl;
    }

    public void setChannelImageUrl(String channelImageUrl) {
        this.channelImageUrl = channelImageUrl;
    }
}
