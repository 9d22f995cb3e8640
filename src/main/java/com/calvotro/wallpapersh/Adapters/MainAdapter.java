/*
 * Feeds Pixabay images into a RecyclerView and puts a native ad at every seventh position.
 * getItemViewType, getRealPosition and getItemCount must agree on that layout, so changing
 * AD_INTERVAL or the ad rule means changing all three together. A wallpaper cell loads a preview
 * and then the large image into the same view. Its download button saves that view's bitmap as a
 * PNG once the large image has arrived. A tap on the card opens EnlargeScreen with the image
 * details. Ad cells request a fresh native ad on every bind.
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<PixabayImage> list;
    /**
     * One progress dialog is shared by all cells. Each onCreateViewHolder replaces it, so clicks
     * show the most recently created dialog.
     */
    private Dialog dialog;
    private static final int AD_TYPE = 0;
    private static final int CONTENT_TYPE = 1;
    /**
     * Positions 7, 14, 21 and so on hold ads; position 0 never does.
     */
    private static final int AD_INTERVAL = 7;

    static class AdHolder extends RecyclerView.ViewHolder {
        NativeAdView adView;
        /**
         * The ad currently shown by this holder, kept so it can be destroyed when the holder
         * receives a new one.
         */
        NativeAd nativeAd;
        /**
         * Registers each asset view with the NativeAdView once per holder, so a later bind only
         * has to supply the ad.
         */
        AdHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.ad_view);

            adView.setMediaView(adView.findViewById(R.id.ad_media));
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        }
        public NativeAdView getAdView() {
            return adView;
        }
    }

    static class WallpaperHolder extends RecyclerView.ViewHolder {
        ImageView itemImage, authorImage, downloadBtn;
        CardView itemCard;
        WallpaperHolder(View view) {
            super(view);
            itemCard = view.findViewById(R.id.item_card_view);
            authorImage = view.findViewById(R.id.author_image);
            itemImage =  view.findViewById(R.id.item_image_view);
            downloadBtn =  view.findViewById(R.id.download_button);
        }
    }

    public MainAdapter(Context context, List<PixabayImage> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.progress_bar);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);

        return (viewType == AD_TYPE) ?
                new AdHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_view, parent, false)):
                new WallpaperHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType() == CONTENT_TYPE) {
            // Ad slots are skipped in the mapping, so list indices stay contiguous.
            loadData((WallpaperHolder) holder, getRealPosition(position));
        }
        else {
            // Every bind of an ad slot, including a rebind after scrolling, sends a new ad
            // request. The answer arrives later and fills the holder captured here.
            AdLoader adLoader = new AdLoader.Builder(context, context.getString(R.string.native_unit_id))
                    .forNativeAd(nativeAd -> {
                        AdHolder adHolder = (AdHolder) holder;
                        NativeAdView adView = adHolder.getAdView();
                        Utils.populateNativeAdView(nativeAd, adView);
                        // The ad shown before in this slot is released once the new one replaces it.
                        if (adHolder.nativeAd != null) {
                            adHolder.nativeAd.destroy();
                        }
                        adHolder.nativeAd = nativeAd;
                    }).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    // Maps an adapter position to a list index by skipping the ad slots before it
    private int getRealPosition(int position) {
        // Example: position 8 gives 8 - 1 = 7, and position 13 gives 13 - 1 = 12.
        return position - (position / AD_INTERVAL);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: position 0 is content, 7 is an ad, 8 is content.
        return (position > 0 && position % AD_INTERVAL == 0) ? AD_TYPE : CONTENT_TYPE;
    }

    @Override
    public int getItemCount() {
        // After the first AD_INTERVAL images each ad leads AD_INTERVAL - 1 more. Example: 15 images
        // give 15 + 2 = 17 positions, with ads at 7 and 14. The last position, 16, maps to index
        // 14. The count is 0 until the list holds more than AD_INTERVAL items.
        return (list.size() > 0 && list.size() > AD_INTERVAL) ? list.size() + ((list.size() - 2) / (AD_INTERVAL - 1)) : 0;
    }

    private void downloadImage(ImageView imageView) {
        Bitmap bitmap = null;
        try {
            // If the drawable is not a BitmapDrawable, or is null, the exception lands in the
            // catch and bitmap stays null.
            bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        }
        catch (Exception e) {
            dialog.dismiss();
            Toast.makeText(context, "Wait until wallpaper loads!", Toast.LENGTH_SHORT).show();
        }
        // The file name is the local time in yyyyMMdd_HHmmss form plus ".png".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(System.currentTimeMillis());
        // Images go to a Wallpaper.sh folder inside the shared public Pictures directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/Wallpaper.sh/");
        if(!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdir();
        }
        File outFile = new File(dir, timeStamp+".png");
        // mkdirs also creates any missing parent folders, which the single-level mkdir above does
        // not.
        if(outFile.getParentFile() != null && !outFile.getParentFile().isFile()) {
            //noinspection ResultOfMethodCallIgnored
            outFile.getParentFile().mkdirs();
        }
        if(bitmap != null) {
            try (OutputStream outputStream = new FileOutputStream(outFile)) {
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                dialog.dismiss();
                Utils.vibrate(context);
                // Registers the new file with the media store so gallery apps list it.
                MediaScannerConnection.scanFile(context, new String[]{outFile.getPath()}, new String[]{"image/png"}, null);
                Toast.makeText(context, "Image downloaded :)", Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                outFile.delete();
                dialog.dismiss();
                Toast.makeText(context, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            dialog.dismiss();
            Toast.makeText(context, "Failed to load Wallpaper :(", Toast.LENGTH_SHORT).show();
        }

    }
    private void loadData(final WallpaperHolder holder, int position) {
        // The position passed in is already a list index from getRealPosition.
        final PixabayImage pixabayImage = list.get(position);
        // Set only after the full-size image reaches the view. Download stays blocked until then,
        // because saving reads the bitmap back from the view.
        final AtomicBoolean isLargeLoaded  = new AtomicBoolean();

        // An empty preview URL skips both loads, which leaves isLargeLoaded false, so download
        // stays blocked.
        if (!pixabayImage.getPreviewURL().isEmpty()) {
            Picasso.get()
                    .load(pixabayImage.getPreviewURL())
                    .into(holder.itemImage, new Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            // The large image is requested only after the preview shows, and it
                            // uses the preview as its placeholder so the cell does not go blank
                            // while it loads.
                            Picasso.get()
                                    .load(pixabayImage.getLargeImageURL())
                                    .placeholder(holder.itemImage.getDrawable())
                                    .into(holder.itemImage, new Callback.EmptyCallback() {
                                        @Override
                                        public void onSuccess() {
                                            isLargeLoaded.set(true);
                                        }
                                    });
                        }
                    });
        }
        final String userImageURL = pixabayImage.getUserImageURL();
        if (!userImageURL.isEmpty()) {
            Picasso.get().load(userImageURL).into(holder.authorImage);
        }
        else {
            // Without an author image URL the placeholder is set explicitly, so a recycled holder
            // does not keep another author's picture.
            holder.authorImage.setImageResource(R.drawable.ic_placeholder);
        }

        holder.downloadBtn.setOnClickListener(view -> {
            dialog.show();
            if(isLargeLoaded.get()) {
                // The save runs on the main thread one second after the dialog appears.
                new Handler().postDelayed(() -> downloadImage(holder.itemImage), 1000);
            }
            else {
                dialog.dismiss();
                Toast.makeText(context, "Wait until wallpaper loads!", Toast.LENGTH_SHORT).show();
            }
        });
        // Passes the preview and large URLs, the author's image and name, the download count and
        // the tags to EnlargeScreen as extras.
        holder.itemCard.setOnClickListener(view -> context.startActivity(new Intent(context, EnlargeScreen.class)
                .putExtra("small_image", pixabayImage.getPreviewURL())
                .putExtra("image", pixabayImage.getLargeImageURL())
                .putExtra("user_image", userImageURL)
                .putExtra("user_name", pixabayImage.getUser())
                .putExtra("downloads", pixabayImage.getDownloads())
                .putExtra("image_tags", pixabayImage.getTags())));
    }

}
