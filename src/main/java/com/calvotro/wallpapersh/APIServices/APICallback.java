/*
 * Describes one Retrofit GET request to the "/api/" path that returns a PixabayImageList. Each
 * argument is sent as the query parameter named in its annotation.
 */
package com.calvotro.wallpapersh.APIServices;

import com.calvotro.wallpapersh.Models.PixabayImageList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface APICallback {

    @GET("/api/")
    Call<PixabayImageList> getImageResults(
            @Query("key") String key,
            @Query("q") String query,
            @Query("orientation") String orientation,
            @Query("page") int page,
            @Query("per_page") int per_page,
            @Query("image_type") String image_type,
            @Query("safesearch") boolean safesearch);

}
