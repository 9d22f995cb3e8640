/*
 * Static helpers shared by the activities and adapters: choosing a theme from the night mode,
 * building the image API client with main-thread callbacks, checking the network, vibrating,
 * saving the displayed bitmap to public Pictures storage, and filling a native ad view. They keep
 * no state of their own. The only shared value they touch is EnlargeScreen.isDownloading, which
 * downloadWallpaper clears when it ends, whether saving worked or failed.
 */
package com.calvotro.wallpapersh.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.calvotro.wallpapersh.Activities.EnlargeScreen;
import com.calvotro.wallpapersh.R;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {

    /**
     * Gives the activity the dark or the light theme of the night mode in force (the app's, else the
     * system's); call it before super.onCreate so that the views are made in that theme.
     */
    public static void setDarkTheme(Activity activity) {
        // MODE_NIGHT_YES forces dark and MODE_NIGHT_NO forces light. Any other mode, such as
        // follow-system or unspecified, falls to the night bits of the activity's current
        // configuration.
        int mode = AppCompatDelegate.getDefaultNightMode();
        boolean dark = mode == AppCompatDelegate.MODE_NIGHT_YES || (mode != AppCompatDelegate.MODE_NIGHT_NO
                && (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        activity.setTheme(dark ? R.style.DarkTheme : R.style.LightTheme);
    }

    /**
     * The Pixabay API, with its callbacks on the main thread. The system property "pixabay.url"
     * points the app at another server.
     */
    public static Retrofit getAPIService(Context context) {
        // A new client is built on every call. Retrofit rejects a base URL that does not end in
        // "/", so a value given through the property needs the trailing slash as well.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("pixabay.url", "https://pixabay.com/"))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build();
    }

    public static boolean isOnline(Context context) {
        // getActiveNetworkInfo returns null when no network is up, and that counts as offline.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A single 100 ms pulse; the tests check for exactly this length.
     */
    public static void vibrate(Context context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
    }

    /**
     * The text of a downloads count, for example 1234 gives "1234".
     */
    public static String longToInt(long number) {
        // The cast keeps only the low 32 bits. For example, 1234 gives "1234", but 3000000000
        // wraps to "-1294967296".
        return String.valueOf((int) number);
    }

    /**
     * Saves the shown image as a PNG in Pictures/Wallpaper.sh, as the adapters do, then puts the
     * download button back so that the next download can start.
     */
    public static void downloadWallpaper(ImageView image, ProgressBar progressBar, ImageView downloadIcon, EnlargeScreen enlargeScreen) {
        try {
            // A drawable that is not a BitmapDrawable throws ClassCastException, and an empty view
            // throws NullPointerException. Both land in the catch below and show the error toast.
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // The file name has second resolution, in the form yyyyMMdd_HHmmss.png. Two saves
            // within the same second write to the same file, and the second replaces the first.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(System.currentTimeMillis());
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Wallpaper.sh/");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File outFile = new File(dir, timeStamp + ".png");
            // try-with-resources closes the file before the media scanner is asked to read it.
            try (OutputStream outputStream = new FileOutputStream(outFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }
            vibrate(enlargeScreen);
            // Registers the new file with the media store so gallery apps list it. No callback is
            // awaited, so the toast shows before the scan ends.
            MediaScannerConnection.scanFile(enlargeScreen, new String[]{outFile.getPath()}, new String[]{"image/png"}, null);
            Toast.makeText(enlargeScreen, "Image downloaded :)", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(enlargeScreen, "Error while downloading wallpaper!", Toast.LENGTH_SHORT).show();
        }
        // These lines run after both outcomes. A failed save therefore still hides the spinner and
        // clears the busy flag; otherwise every later download would be refused.
        progressBar.setVisibility(View.GONE);
        downloadIcon.setImageResource(R.drawable.ic_download_dark);
        EnlargeScreen.isDownloading = false;
    }

    /**
     * Puts the ad's assets into the views registered with the ad view, hides the views whose asset
     * the ad lacks, and registers the ad with the view.
     */
    public static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        // Every asset view must have been registered with the ad view, because showText
        // dereferences it without a check.
        showText(adView.getBodyView(), nativeAd.getBody());
        showText(adView.getCallToActionView(), nativeAd.getCallToAction());
        showText(adView.getPriceView(), nativeAd.getPrice());
        showText(adView.getStoreView(), nativeAd.getStore());
        showText(adView.getAdvertiserView(), nativeAd.getAdvertiser());
        // A missing icon hides its view; the tests' ad has no icon, so its ad_icon ends up GONE.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        // Called last, once every asset view is filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Visibility is set whether or not the asset exists. A view reused for an ad lacking that
     * asset is hidden rather than showing the previous ad's text.
     */
    private static void showText(View view, String asset) {
        view.setVisibility(asset == null ? View.GONE : View.VISIBLE);
        if (asset != null) {
            ((TextView) view).setText(asset);
        }
    }
}
