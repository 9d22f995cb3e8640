/*
 * Binds search results one-to-one to grid cells, with no ad slots. The list is the one the
 * activity passed in, so the activity's edits and notify calls decide what the grid shows. Each
 * cell loads a preview and then the large image into the same view. Once the large image is in,
 * the download button saves that bitmap as a PNG in Pictures/Wallpaper.sh. A tap on the image
 * opens EnlargeScreen. Each bound cell animates in a direction set by whether its position is
 * after or before the last one bound.
 */
package com.calvotro.wallpapersh.Adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.calvotro.wallpapersh.Activities.EnlargeScreen;
import com.calvotro.wallpapersh.Models.PixabayImage;
import com.calvotro.wallpapersh.R;
import com.calvotro.wallpapersh.Utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<PixabayImage> list;
    /**
     * Shared progress dialog, replaced each time a holder is created; download clicks show and
     * dismiss the latest one.
     */
    private Dialog dialog;
    /**
     * Position of the last bound cell. It starts at -1, so the first bind counts as scrolling
     * down.
     */
    private int lastPosition = -1;

    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView searchCard;
        ImageView searchImage, searchDownload;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            searchCard = itemView.findViewById(R.id.search_item_card);
            searchImage = itemView.findViewById(R.id.search_item_image);
            searchDownload = itemView.findViewById(R.id.search_image_download);
        }
    }

    public SearchAdapter(Context context, ArrayList<PixabayImage> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.progress_bar);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final PixabayImage pixabayImage = list.get(position);
        // Set only after the large image reaches the view, so the download check below reads the
        // large bitmap and not the preview.
        final AtomicBoolean isLargeLoaded  = new AtomicBoolean();
        if (!pixabayImage.getPreviewURL().isEmpty()) {
            Picasso.get()
                    .load(pixabayImage.getPreviewURL())
                    .into(holder.searchImage, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            // The preview stays as the placeholder while the large image loads, so
                            // the cell does not go blank in between.
                            Picasso.get()
                                    .load(pixabayImage.getLargeImageURL())
                                    .placeholder(holder.searchImage.getDrawable())
                                    .into(holder.searchImage, new Callback.EmptyCallback() {
                                        @Override
                                        public void onSuccess() {
                                            isLargeLoaded.set(true);
                                        }
                                    });
                        }
                    });
        }

        holder.searchDownload.setOnClickListener(view -> {
            dialog.show();
            if(isLargeLoaded.get()) {
                // The save runs on the main thread one second after the dialog appears.
                new Handler().postDelayed(() -> downloadImage(holder.searchImage), 1000);
            }
            else {
                dialog.dismiss();
                Toast.makeText(context, "Wait until wallpaper loads!", Toast.LENGTH_SHORT).show();
            }
        });

        holder.searchImage.setOnClickListener(view -> {
            context.startActivity(new Intent(context, EnlargeScreen.class)
                    .putExtra("small_image", pixabayImage.getPreviewURL())
                    .putExtra("image", pixabayImage.getLargeImageURL())
                    .putExtra("user_image", pixabayImage.getUserImageURL())
                    .putExtra("user_name", pixabayImage.getUser())
                    .putExtra("downloads", pixabayImage.getDownloads())
                    .putExtra("image_tags", pixabayImage.getTags()));
        });

        // Example: binding 5 after 4 uses grid_top_to_bottom; binding 2 after 10, while scrolling
        // back up, uses grid_bottom_to_top.
        Animation animation = AnimationUtils.loadAnimation(context, position > lastPosition ? R.anim.grid_top_to_bottom : R.anim.grid_bottom_to_top);
        holder.itemView.startAnimation(animation);
        lastPosition = position;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    private void downloadImage(ImageView imageView) {
        Bitmap bitmap = null;
        try {
            // If the drawable is not a BitmapDrawable, or is null, the exception is caught and
            // bitmap stays null.
            bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        }
        catch (Exception e) {
            dialog.dismiss();
            Toast.makeText(context, "Wait until wallpaper loads!", Toast.LENGTH_SHORT).show();
        }
        // The file name is the local time in yyyyMMdd_HHmmss form plus ".png".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(System.currentTimeMillis());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Wallpaper.sh/");
        if(!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdir();
        }
        File outFile = new File(dir, timeStamp+".png");
        // Opening the stream creates the file. Any exception from here on, including one from
        // compress, goes to the catch, which deletes the file and dismisses the dialog.
        try (OutputStream outputStream = new FileOutputStream(outFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            dialog.dismiss();
            Utils.vibrate(context);
            // Registers the new file with the media store so gallery apps list it.
            MediaScannerConnection.scanFile(context, new String[]{outFile.getPath()}, new String[]{"image/png"}, null);
            Toast.makeText(context, "Image downloaded :)", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e){
            //noinspection ResultOfMethodCallIgnored
            outFile.delete();
            dialog.dismiss();
            e.printStackTrace();
            Toast.makeText(context, "Error while downloading wallpaper!", Toast.LENGTH_SHORT).show();
        }
    }
}
