/*
 * Shows one image full screen with its author, tags and download count, all read from the
 * launching intent, and offers download, set-as and share actions for it. The main image loads in
 * two steps: a small version first, then the large one drawn over it. Only a successful large load
 * sets the loaded flag, and every action checks that flag first. Download and set-as also guard
 * against repeat taps with a busy flag, show a progress bar and start their work after a short
 * delay on the main thread.
 */
package com.calvotro.wallpapersh.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.calvotro.wallpapersh.R;
import com.calvotro.wallpapersh.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class EnlargeScreen extends AppCompatActivity {

    TextView applyText;
    ConstraintLayout setAs, shareBtn, closeBtn, downloadBtn;
    ProgressBar pbApply, pbDownload;
    ImageView mainImageView, userImageView, downloadIcon;
    TextView userNameText;
    TextView imageTagsText;
    TextView downloadsText;
    String userName, largeImageURL, smallImageURL, imageTags, userImageURL, noOfDownloads;
    /**
     * True only once the large image is in mainImageView. It stays false if no small URL is given
     * or if either load fails.
     */
    AtomicBoolean loaded;
    /**
     * Per-screen guard for the set-as flow. Every path through setAs() sets it back to false.
     */
    public boolean isApplying = false;
    /**
     * Static, so every instance of this screen shares it and a download started from one blocks
     * the download button in any other. This class only ever sets it to true.
     */
    public static boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so any theme it sets is in place before
        // the layout inflates.
        Utils.setDarkTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enlarge_screen);
        Intent intent = getIntent();
        userName = intent.getStringExtra("user_name");
        largeImageURL = intent.getStringExtra("image");
        imageTags = intent.getStringExtra("image_tags");
        userImageURL = intent.getStringExtra("user_image");
        smallImageURL = intent.getStringExtra("small_image");
        // A missing count extra reads as 0.
        noOfDownloads = Utils.longToInt(intent.getLongExtra("downloads", 0));

        // Starts false and is set only from the Picasso callback below.
        loaded = new AtomicBoolean();

        pbApply = findViewById(R.id.pb_apply);
        closeBtn = findViewById(R.id.close_btn);
        pbDownload = findViewById(R.id.pb_download);
        userNameText = findViewById(R.id.user_name);
        imageTagsText = findViewById(R.id.image_tag);
        mainImageView = findViewById(R.id.main_image);
        userImageView = findViewById(R.id.user_image);
        downloadBtn = findViewById(R.id.download_btn);
        downloadIcon = findViewById(R.id.download_icon);
        shareBtn = findViewById(R.id.share_wallpaper_btn);
        downloadsText = findViewById(R.id.image_downloads);
        applyText = findViewById(R.id.set_as_text);
        setAs = findViewById(R.id.set_as_btn);

        userNameText.setText(userName);
        imageTagsText.setText(imageTags);
        downloadsText.setText(noOfDownloads + " Downloads");
        downloadIcon.setImageResource(R.drawable.ic_download_dark);
        // An empty author image URL shows the placeholder instead of loading anything.
        if (!userImageURL.isEmpty()) {
            Picasso.get().load(userImageURL).into(userImageView);
        } else {
            userImageView.setImageResource(R.drawable.ic_placeholder);
        }
        // With no small image URL nothing loads into the main view, so loaded stays false and
        // every action below only shows the wait toast.
        if (!smallImageURL.isEmpty()) {
            Picasso.get().load(smallImageURL).into(mainImageView, new Callback.EmptyCallback() {
                @Override
                public void onSuccess() {
                    // The large image is requested only after the small one succeeds. The small
                    // image's drawable is its placeholder, so the view is never blank while the
                    // large one downloads.
                    Picasso.get()
                            .load(largeImageURL)
                            .placeholder(mainImageView.getDrawable())
                            .into(mainImageView, new Callback.EmptyCallback() {
                                @Override
                                public void onSuccess() {
                                    // Set only after the large version is in the view, so the
                                    // bitmap the actions read is the full-size one.
                                    loaded.set(true);
                                }
                            });
                }
            });
        }

        closeBtn.setOnClickListener(v -> finish());

        // The busy check comes before the loaded check, so a tap during a download always gets the
        // busy toast.
        downloadBtn.setOnClickListener(v -> {
            if (!isDownloading) {
                if (loaded.get()) {
                    isDownloading = true;
                    // The icon is cleared and the progress bar shown first.
                    // Utils.downloadWallpaper receives both views one second later, on this
                    // thread's looper.
                    downloadIcon.setImageDrawable(null);
                    pbDownload.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(() -> Utils.downloadWallpaper(mainImageView, pbDownload, downloadIcon, this), 1000);
                } else {
                    Toast.makeText(this, "Wait until wallpaper loads!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Downloading just wait!", Toast.LENGTH_SHORT).show();
            }
        });

        setAs.setOnClickListener(v -> {

            if (!isApplying) {
                if (loaded.get()) {
                    isApplying = true;
                    applyText.setVisibility(View.GONE);
                    pbApply.setVisibility(View.VISIBLE);
                    // setAs() runs 700 ms later on the main thread, after the progress bar has
                    // replaced the label.
                    new Handler().postDelayed(this::setAs, 700);
                } else {
                    Toast.makeText(this, "Wait until wallpaper loads!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Applying just wait!", Toast.LENGTH_SHORT).show();
            }

        });

        shareBtn.setOnClickListener(v -> {
            // Sharing has no busy flag, so each tap writes a file and opens a new chooser.
            if (loaded.get()) {
                shareWallpaper();
            } else {
                Toast.makeText(this, "Wait until wallpaper loads!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Saves the displayed bitmap to the media store and hands its content URI to a "Set As:"
     * chooser. Each failure restores the label, hides the progress bar and clears isApplying, so
     * the button works again.
     */
    private void setAs() {
        Uri uri = null;
        Bitmap bitmap = null;
        try {
            // The cast fails if the view holds no drawable or one that is not a BitmapDrawable.
            // The catch resets the button and leaves bitmap null.
            bitmap = ((BitmapDrawable) mainImageView.getDrawable()).getBitmap();
        } catch (Exception e) {
            isApplying = false;
            pbApply.setVisibility(View.GONE);
            applyText.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Error while applying wallpaper!", Toast.LENGTH_SHORT).show();
        }
        try {
            if (bitmap != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                // insertImage stores the bitmap and returns its content URI as a string. An
                // exception from it or from parsing lands in the catch below.
                String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "wallpaper_sh_image", null);
                uri = Uri.parse(pathofBmp);
            } else {
                isApplying = false;
                pbApply.setVisibility(View.GONE);
                applyText.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Error while applying wallpaper!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            isApplying = false;
            pbApply.setVisibility(View.GONE);
            applyText.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Error while applying wallpaper!", Toast.LENGTH_SHORT).show();
        }
        // Every failure path above has already reset the button state, so returning is enough
        // here.
        if (uri == null) {
            return;
        }

        try {
            // ACTION_ATTACH_DATA with an image type lets the user choose an app that can use the
            // picture.
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("mimeType", "image/*");
            startActivity(Intent.createChooser(intent, "Set As:"));
            // The state resets as soon as the chooser starts, not when the chosen app finishes.
            isApplying = false;
            pbApply.setVisibility(View.GONE);
            applyText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            isApplying = false;
            pbApply.setVisibility(View.GONE);
            applyText.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Error while applying wallpaper!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the displayed bitmap as a PNG into an images folder in the app cache, then shares
     * that file through a FileProvider content URI.
     */
    private void shareWallpaper() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // The name is the current time to the second, so two shares in the same second write to
        // the same file name.
        String imageName = sdf.format(System.currentTimeMillis());
        Bitmap bitmap = ((BitmapDrawable) mainImageView.getDrawable()).getBitmap();

        try {
            File file = new File(this.getCacheDir(), "images");
            // mkdirs creates the folder on the first share. If creation fails, opening the stream
            // throws an IOException, which is handled below.
            if (!file.exists()) { file.mkdirs(); }
            FileOutputStream stream = new FileOutputStream(file + "/" + imageName + ".png");
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error while sharing wallpaper!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Rebuilds the path written above, so the URI points at the file just saved.
        File imagePath = new File(this.getCacheDir(), "images");
        File newFile = new File(imagePath, imageName + ".png");
        // The authority must match a FileProvider declared for the app, and that provider's paths
        // must cover the cache images folder, or getUriForFile throws.
        Uri imageUri = FileProvider.getUriForFile(this, "com.calvotro.wallpapersh.provider", newFile);

        if (imageUri != null) {
            Intent shareWallpaper = new Intent();
            shareWallpaper.setAction(Intent.ACTION_SEND);
            // Lets the receiving app read the content URI without holding a storage permission of
            // its own.
            shareWallpaper.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareWallpaper.setDataAndType(imageUri, getContentResolver().getType(imageUri));
            shareWallpaper.putExtra(Intent.EXTRA_STREAM, imageUri);
            // setType clears the data set two lines above, so receivers find the image through
            // EXTRA_STREAM.
            shareWallpaper.setType("image/*");
            startActivity(Intent.createChooser(shareWallpaper, "Share using"));
        }
    }
}
