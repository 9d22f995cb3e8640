/*
 * Wraps the hits of one answer page; the list stays null if the JSON has no hits key.
 */
package com.calvotro.wallpapersh.Models;

import java.util.List;

/**
 * The Pixabay API's answer to a search: one page of hits.
 */
public class PixabayImageList {

    private List<PixabayImage> hits;

    public List<PixabayImage> getHits() {
        return hits;
    }
}
