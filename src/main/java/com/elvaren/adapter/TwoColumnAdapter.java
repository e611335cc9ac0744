/*
 * Lays out a flat list of feed entities as rows of square image tiles: two per row unless the
 * screen's size class is xlarge, and four per row on xlarge screens. getCount turns the entity
 * count into a row count, and getView picks the phone or large path for each row. Each path
 * inflates or reuses a row, sizes its tiles, and passes each filled slot to initImage. initImage
 * either shows the error bitmap or starts an Ion download through loadImage. Download failures are
 * kept in failedPhotos, which all rows share, so later binds show the error tile until a tap
 * clears the list.
 */
package com.elvaren.adapter;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.app.ShareApp;
import com.elvaren.dto.FeedEntity;
import com.elvaren.view.FillBar;

import java.util.LinkedList;
import java.util.List;

public class TwoColumnAdapter extends BaseAdapter {

    public static final String TAG = ShareApp.appName + "/" + TwoColumnAdapter.class.getName();

    private MainActivity main;
    private List<FeedEntity> entities;

    /**
     * Low-resolution URLs whose download failed. loadImage's error callback adds each URL once,
     * initImage reads the list, and only a tap on a failed tile empties it.
     */
    private List<String> failedPhotos = new LinkedList<>();
    /**
     * Decoded from the download_error drawable on first use and then reused for every failed tile.
     */
    private Bitmap failedBitmap;

    /**
     * Taken from the first constructor vararg. It is called when a tile whose image loaded
     * successfully is tapped.
     */
    public EntitySelectedListener entitySelectedListener;
    /**
     * While non-null, every bound slot shows its remove button, and the button reports that slot's
     * entity.
     */
    private EntityRemovedListener entityRemovedListener;
    /**
     * Either 1 or 0. It multiplies the action bar width that getViewLarge subtracts before
     * dividing the screen into four tiles.
     */
    private int actionbarFactor = 1;
    private View blurView;

    public void setEntityRemovedListener(EntityRemovedListener entityRemovedListener) {
        this.entityRemovedListener = entityRemovedListener;
    }

    /**
     * Passing true makes large-screen tiles use the full screen width; passing false subtracts the
     * action bar width again.
     */
    public void setNoActionbar(boolean noActionbar) {
        this.actionbarFactor = noActionbar ? 0 : 1;
    }

    /**
     * Returns true for every size class except xlarge, so large-class screens also get the
     * two-column layout.
     */
    protected boolean isPhone() {
        return (main.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Keeps only the first listener; extra ones are ignored, and passing none leaves
     * entitySelectedListener null. The entity list is held by reference, so changes to it show up
     * on the next notifyDataSetChanged.
     */
    public TwoColumnAdapter(MainActivity main, List<FeedEntity> entities, EntitySelectedListener...listeners) {
        this.main = main;
        this.entities = entities;
        if (listeners != null && listeners.length > 0) {
            this.entitySelectedListener = listeners[0];
        }
    }

    public void setBlurView(View blurView) {
        this.blurView = blurView;
    }

    /**
     * Ceiling division of entities by columns. For example, 7 entities give (7 + 1) / 2 = 4 rows
     * on a phone and (7 + 3) / 4 = 2 rows on xlarge. An empty list gives 0.
     */
    @Override
    public int getCount() {
        int columns = isPhone() ? 2 : 4;
        return (entities.size() + columns - 1) / columns;
    }

    /**
     * A row covers up to four entities, so no single item is returned here.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * The screen size class is read again on every call, and the matching path builds the row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return isPhone() ? getViewStandard(position, convertView, parent) :
                           getViewLarge(position, convertView, parent);
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels using the current display metrics. It
     * returns 0 when the theme does not resolve the attribute.
     */
    private int getActionbarSize() {
        int actionbarSize = 0;
        TypedValue typedValue = new TypedValue();
        if (main.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionbarSize += TypedValue.complexToDimensionPixelSize(typedValue.data, main.getResources().getDisplayMetrics());
        }
        return actionbarSize;
    }

    /**
     * Row n shows entities n*2 and n*2+1. A convertView is reused only if it carries a holder tag;
     * otherwise a new row is inflated with tiles half the display-metrics width wide.
     */
    private View getViewStandard(int position, View convertView, ViewGroup parent) {
        ContentHolder contentHolder;
        View row = convertView;
        if (row == null || row.getTag() == null) {
            LayoutInflater inflater = main.getLayoutInflater();
            row = inflater.inflate(R.layout.two_column_list_item, parent, false);
            contentHolder = new ContentHolder(row, (main.getResources().getDisplayMetrics().widthPixels / 2));
            row.setTag(contentHolder);
        } else {
            contentHolder = (ContentHolder) row.getTag();
        }

        // The height is set again on every bind from the app's displayWidth. Both images share one
        // LayoutParams object from ContentHolder, so each height assignment affects both tiles.
        FrameLayout.LayoutParams imageLayoutParams1 = (FrameLayout.LayoutParams)contentHolder.image1.getLayoutParams();
        imageLayoutParams1.height = main.getApp().displayWidth / 2;
        contentHolder.image1.setLayoutParams(imageLayoutParams1);

        FrameLayout.LayoutParams imageLayoutParams2 = (FrameLayout.LayoutParams)contentHolder.image2.getLayoutParams();
        imageLayoutParams2.height = main.getApp().displayWidth / 2;
        contentHolder.image2.setLayoutParams(imageLayoutParams2);

        // getCount guarantees that index position*2 exists. For example, with 5 entities, row 2
        // shows entity 4, and index 5 does not exist, so the second slot is hidden.
        initImage(contentHolder.image1, contentHolder.progressBar1, contentHolder.videoIcon1, contentHolder.remove1, entities.get(position * 2));
        if (entities.size() > (position * 2 + 1)) {
            contentHolder.image2.setVisibility(View.VISIBLE);
            initImage(contentHolder.image2, contentHolder.progressBar2, contentHolder.videoIcon2, contentHolder.remove2, entities.get(position * 2 + 1));

        } else {
            // Every view of the empty slot is hidden, so a recycled row does not keep the previous
            // entity's image, video badge or remove button.
            contentHolder.image2.setVisibility(View.GONE);
            contentHolder.progressBar2.setVisibility(View.GONE);
            contentHolder.videoIcon2.setVisibility(View.GONE);
            contentHolder.remove2.setVisibility(View.GONE);

        }

        return row;
    }

    /**
     * Row n shows entities n*4 through n*4+3. The same tile width is used to build the holder and
     * to set each image's height.
     */
    private View getViewLarge(int position, View convertView, ViewGroup parent) {
        ContentHolderLarge contentHolder;
        View row = convertView;
        // Tile side is (screen width minus action bar width times actionbarFactor) / 4. Example:
        // 1280 px wide with a 112 px action bar gives (1280 - 112) / 4 = 292 px. With
        // actionbarFactor at 0 it gives 320 px.
        int width = (main.getResources().getDisplayMetrics().widthPixels - (getActionbarSize() * actionbarFactor)) / 4;
        // A tagged convertView is reused, and its tag is read as the four-slot holder.
        if (row == null || row.getTag() == null) {
            LayoutInflater inflater = main.getLayoutInflater();
            row = inflater.inflate(R.layout.two_column_list_item, parent, false);
            contentHolder = new ContentHolderLarge(row, width);
            row.setTag(contentHolder);
        } else {
            contentHolder = (ContentHolderLarge) row.getTag();
        }

        FrameLayout.LayoutParams imageParams1 = (FrameLayout.LayoutParams)contentHolder.image1.getLayoutParams();
        imageParams1.height = width;
        contentHolder.image1.setLayoutParams(imageParams1);

        FrameLayout.LayoutParams imageParams2 = (FrameLayout.LayoutParams)contentHolder.image2.getLayoutParams();
        imageParams2.height = width;
        contentHolder.image2.setLayoutParams(imageParams2);

        FrameLayout.LayoutParams imageParams3 = (FrameLayout.LayoutParams)contentHolder.image3.getLayoutParams();
        imageParams3.height = width;
        contentHolder.image3.setLayoutParams(imageParams3);

        FrameLayout.LayoutParams imageParams4 = (FrameLayout.LayoutParams)contentHolder.image4.getLayoutParams();
        imageParams4.height = width;
        contentHolder.image4.setLayoutParams(imageParams4);

        // The first slot always exists. For example, with 10 entities, row 2 fills slots for
        // entities 8 and 9 and hides the slots for indices 10 and 11.
        initImage(contentHolder.image1, contentHolder.progressBar1, contentHolder.videoIcon1, contentHolder.remove1, entities.get(position * 4));

        if (entities.size() > (position * 4 + 1)) {
            contentHolder.image2.setVisibility(View.VISIBLE);
            initImage(contentHolder.image2, contentHolder.progressBar2, contentHolder.videoIcon2, contentHolder.remove2, entities.get(position * 4 + 1));
        } else {
            contentHolder.image2.setVisibility(View.GONE);
            contentHolder.progressBar2.setVisibility(View.GONE);
            contentHolder.videoIcon2.setVisibility(View.GONE);
            contentHolder.remove2.setVisibility(View.GONE);
        }

        if (entities.size() > (position * 4 + 2)) {
            contentHolder.image3.setVisibility(View.VISIBLE);
            initImage(contentHolder.image3, contentHolder.progressBar3, contentHolder.videoIcon3, contentHolder.remove3, entities.get(position * 4 + 2));
        } else {
            contentHolder.image3.setVisibility(View.GONE);
            contentHolder.progressBar3.setVisibility(View.GONE);
            contentHolder.videoIcon3.setVisibility(View.GONE);
            contentHolder.remove3.setVisibility(View.GONE);
        }

        if (entities.size() > (position * 4 + 3)) {
            contentHolder.image4.setVisibility(View.VISIBLE);
            initImage(contentHolder.image4, contentHolder.progressBar4, contentHolder.videoIcon4, contentHolder.remove4, entities.get(position * 4 + 3));
        } else {
            contentHolder.image4.setVisibility(View.GONE);
            contentHolder.progressBar4.setVisibility(View.GONE);
            contentHolder.videoIcon4.setVisibility(View.GONE);
            contentHolder.remove4.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Binds one slot in three steps. It shows either the cached failure tile with a retry tap or a
     * fresh download. It then shows the video badge only for entities of type "video". Finally, it
     * wires the remove button when a removal listener exists.
     */
    private void initImage(final ImageView image, final FillBar progressBar, View videoIcon, View remove, final FeedEntity entity) {
        String url = entity.getLowResolution();
        if (failedPhotos.contains(url)) {
            progressBar.setVisibility(View.GONE);
            setFailedImage(image);
            // tapping a failed image retries all failed downloads
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Emptying the whole list, rather than removing one URL, means the rebind
                    // triggered by notifyDataSetChanged reloads every failed tile on screen.
                    failedPhotos.clear();
                    notifyDataSetChanged();
                }
            });
        } else {
            loadImage(image, progressBar, entity);
        }

        if (entity.getType().equals("video")) {
            videoIcon.setVisibility(View.VISIBLE);
        } else {
            videoIcon.setVisibility(View.GONE);
        }

        if (entityRemovedListener != null) {
            remove.setVisibility(View.VISIBLE);
            // The listener captures this slot's entity, so a recycled remove button reports
            // whichever entity was bound to it most recently.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    entityRemovedListener.onEntityRemoved(entity);
                }
            });
        }
    }

    /**
     * Shows the progress bar and clears the old bitmap before the Ion request, so a recycled tile
     * never shows the previous entity's image while the new one downloads.
     */
    private void loadImage(final ImageView image, final FillBar progressBar, final FeedEntity entity) {
        progressBar.setVisibility(View.VISIBLE);
        image.setImageBitmap(null);
        final String url = entity.getLowResolution();
        Ion.with(main)
                .load(url)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(final long downloaded, final long total) {
                        // Ion reports progress off the UI thread, so the bar update is posted to
                        // the activity. For example, 30000 of 120000 bytes gives round(25.0) = 25.
                        main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(Math.round(100f * downloaded / total));
                            }
                        });
                    }
                })
                .intoImageView(image).setCallback(new FutureCallback<ImageView>() {
            @Override
            public void onCompleted(Exception e, ImageView imageView) {
                // On failure, the error bitmap replaces the image and the URL is recorded once;
                // the contains check prevents duplicates. The retry tap handler is attached by
                // initImage on the next bind.
                if (e != null) {
                    progressBar.setVisibility(View.GONE);
                    setFailedImage(image);
                    if (!failedPhotos.contains(url)) {
                        failedPhotos.add(url);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    // On success, any retry handler is dropped and tapping the tile reports the
                    // entity as selected.
                    image.setOnClickListener(null);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            entitySelectedListener.onEntitySelected(entity);
                        }
                    });
                }
            }
        });
    }

    /**
     * Decodes the error drawable into a bitmap only the first time, then reuses it.
     */
    private void setFailedImage(final ImageView image) {
        if (failedBitmap == null) {
            failedBitmap = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.download_error)).getBitmap();
        }
        image.setImageBitmap(failedBitmap);
    }

    /**
     * Turning the drawing cache off and then on discards any old cache, so buildDrawingCache
     * captures the view as it looks now. Returns null when no blurView has been set.
     */
    private Bitmap getBlurBitmap() {
        Bitmap result = null;
        if (blurView != null) {
            blurView.setDrawingCacheEnabled(false);
            blurView.setDrawingCacheEnabled(true);
            blurView.buildDrawingCache();
            result = blurView.getDrawingCache();
        }
        return result;
    }

    /**
     * Holds the view lookups for both slots of a phone row. It is stored as the row's tag, so
     * findViewById runs only when a row is inflated.
     */
    static class ContentHolder {
        ImageView image1;
        ImageView image2;
        FillBar progressBar1;
        FillBar progressBar2;
        View videoIcon1;
        View videoIcon2;
        View remove1;
        View remove2;

        public ContentHolder(View v, int width) {
            // A single square width-by-width params object is shared by both images.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width);
            image1 = (ImageView) v.findViewById(R.id.image1);
            image1.setLayoutParams(layoutParams);

            image2 = (ImageView) v.findViewById(R.id.image2);
            image2.setLayoutParams(layoutParams);

            progressBar1 = (FillBar) v.findViewById(R.id.progressBar1);
            progressBar2 = (FillBar) v.findViewById(R.id.progressBar2);

            videoIcon1 = v.findViewById(R.id.grid_camera1);
            videoIcon2 = v.findViewById(R.id.grid_camera2);

            remove1 = v.findViewById(R.id.remove1);
            remove2 = v.findViewById(R.id.remove2);
        }

    }

    /**
     * Holds the view lookups for all four slots of an xlarge row, stored as the row tag so they
     * are looked up once per inflated row.
     */
    static class ContentHolderLarge {
        ImageView image1, image2;
        FillBar progressBar1, progressBar2;
        View videoIcon1, videoIcon2;

        ImageView image3, image4;
        FillBar progressBar3, progressBar4;
        View videoIcon3, videoIcon4;

        View remove1, remove2;
        View remove3, remove4;

        public ContentHolderLarge(View v, int width) {
            // One square params object is shared by all four images, so a height change made
            // through any of them applies to every tile in the row.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width);
            image1 = (ImageView) v.findViewById(R.id.image1);
            image1.setLayoutParams(layoutParams);

            image2 = (ImageView) v.findViewById(R.id.image2);
            image2.setLayoutParams(layoutParams);

            progressBar1 = (FillBar) v.findViewById(R.id.progressBar1);
            progressBar2 = (FillBar) v.findViewById(R.id.progressBar2);

            videoIcon1 = v.findViewById(R.id.grid_camera1);
            videoIcon2 = v.findViewById(R.id.grid_camera2);

            remove1 = v.findViewById(R.id.remove1);
            remove2 = v.findViewById(R.id.remove2);

            // Slots 3 and 4 are in the layout's xlarge variant, which these screens inflate.
            image3 = (ImageView) v.findViewById(R.id.image3);
            image3.setLayoutParams(layoutParams);

            image4 = (ImageView) v.findViewById(R.id.image4);
            image4.setLayoutParams(layoutParams);

            progressBar3 = (FillBar) v.findViewById(R.id.progressBar3);
            progressBar4 = (FillBar) v.findViewById(R.id.progressBar4);

            videoIcon3 = v.findViewById(R.id.grid_camera3);
            videoIcon4 = v.findViewById(R.id.grid_camera4);

            remove3 = v.findViewById(R.id.remove3);
            remove4 = v.findViewById(R.id.remove4);
        }

    }

    /**
     * Called with a slot's entity when that slot's remove button is tapped.
     */
    public interface EntityRemovedListener {
        public void onEntityRemoved(FeedEntity entity);
    }

    /**
     * Called with a slot's entity when its image has loaded and the tile is tapped.
     */
    public interface EntitySelectedListener {
        public void onEntitySelected(FeedEntity entity);
    }
}
