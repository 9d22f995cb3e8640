/*
 * Holds one image's URLs, author, download count and tags. The JSON converter fills the private
 * fields, and callers read them through getters. A key missing from the JSON leaves its string
 * null and downloads at 0.
 */
package com.calvotro.wallpapersh.Models;

/**
 * One hit of the Pixabay API's answer; Gson fills the fields by their JSON names.
 */
public class PixabayImage {

    private String previewURL;
    private String largeImageURL;
    private String userImageURL;
    private String user;
    private long downloads;
    private String tags;

    public String getPreviewURL() {
        return previewURL;
    }

    public String getLargeImageURL() {
        return largeImageURL;
    }

    public String getUserImageURL() {
        return userImageURL;
    }

    public String getUser() {
        return user;
    }

    public long getDownloads() {
        return downloads;
    }

    public String getTags() {
        return tags;
    }
}
