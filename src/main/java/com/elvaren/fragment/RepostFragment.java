/*
 * Shows one post for reposting: RepostAdapter builds one ViewPager page per media, and a settings
 * strip follows whichever page is current. The post comes from the arguments, and its
 * selectedMedia follows the visible page, so paging, editing and reposting all reach the same page
 * through currentHolder. The repost, save and share buttons all go through repost. It stops free
 * users who changed paid settings, hands videos to the video repost path, and writes pictures to a
 * JPEG file that is either scanned into the gallery or sent with an intent. The activity uses the
 * repost theme from view creation until detach.
 */
package com.elvaren.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.adapter.RepostAdapter;
import com.elvaren.app.ShareApp;
import com.elvaren.holder.RepostHolder;
import com.elvaren.util.ImageUtils;
import com.elvaren.util.InstagramUtils;
import com.elvaren.util.Media;
import com.elvaren.util.Post;
import com.elvaren.view.EditImageDialog;
import com.elvaren.view.RepostDialog;
import com.elvaren.view.SimpleListener;
import com.elvaren.view.repostsettingview.RepostSettingsView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Repost screen: a page per media of the post, the settings strip of the current page, and
 * repost, save and share. Arguments are Post.toBundle().
 */
public class RepostFragment extends ShareFragment implements RepostAdapter.RepostAdapterCallback {

    /**
     * Where a repost goes: SAVE writes to shared storage, SHARE offers the picture to any app that
     * takes images, and the REPOST_ kinds aim the send intent at the Instagram package.
     */
    public enum Action {
        SAVE, SHARE, REPOST_FEED, REPOST_STORY, REPOST_DIRECT
    }

    /**
     * Read from the arguments only when the view is first inflated; its selectedMedia is updated
     * on each page change.
     */
    private Post post;
    private ViewPager pager;
    private RepostAdapter adapter;
    private RepostSettingsView settingsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same reuse as the other screens: the view is built once and detached before reuse.
        if (view == null) {
            view = inflater.inflate(R.layout.repost_fragment, container, false);
            post = new Post().withBundle(getArguments());
            // initControls reads both view and post, so it must run after both are set.
            initControls();
        } else if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Set on every creation, including reuse of the kept view, because onDetach switches back
        // to the main theme.
        getMain().setThemeMode(MainActivity.ThemeMode.REPOST);
        return view;
    }

    private void initControls() {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(post.username);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMain().onBackPressed();
            }
        });

        settingsView = view.findViewById(R.id.settingsView);
        pager = view.findViewById(R.id.pager);
        // The pro defaults from ShareApp seed the page settings, and the RepostAdapter that
        // setupDefaults returns is the one kept from here on.
        adapter = new RepostAdapter(getMain(), pager, post)
                .setupDefaults(ShareApp.removeAuthor, ShareApp.removeWatermark, ShareApp.authorGravity, ShareApp.logoGravity);
        // Set before any page is built: pages report to it as soon as their pictures are drawn.
        adapter.setCallback(this);
        // The adapter learns the starting page before the pager is attached, and setCurrentItem
        // then opens on the same media; for example, selectedMedia 2 opens on the third one.
        adapter.setActivePosition(post.selectedMedia);
        pager.setAdapter(adapter);
        pager.setCurrentItem(post.selectedMedia);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                post.selectedMedia = position;
                adapter.restartVideoOnPageSelected(position);
                // Each holder has its own actions, so the strip is swapped for the new page's
                // actions.
                onUpdateSettingsView();
            }
        });
        // The listener is added after setCurrentItem, so without this call the starting page would
        // show no actions.
        onUpdateSettingsView();

        view.findViewById(R.id.repost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RepostDialog(getMain(), new SimpleListener() {
                    @Override
                    public void perform(Object... args) {
                        // The dialog passes the chosen Action as its first argument.
                        repost((Action) args[0]);
                    }
                }).show();
            }
        });
        view.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repost(Action.SAVE);
            }
        });
        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repost(Action.SHARE);
            }
        });
    }

    /**
     * Callers use the result without a check, so the adapter must hold a holder for the current
     * item.
     */
    private RepostHolder currentHolder() {
        return adapter.getHolderForItem(pager.getCurrentItem());
    }

    @Override
    public void onUpdateSettingsView() {
        settingsView.setActions(currentHolder().repostSettingsActions);
    }

    @Override
    public void onOpenImageEditor() {
        final RepostHolder holder = currentHolder();
        final Media media = post.media.get(pager.getCurrentItem());
        // Until the source picture has loaded, the editor has nothing to open, so the user is told
        // to wait.
        if (holder.sharingImage.origin == null) {
            Toast.makeText(getContext(), R.string.repost_image_loading, Toast.LENGTH_SHORT).show();
            return;
        }
        EditImageDialog dialog = new EditImageDialog(getMain(), holder.sharingImage.origin, media.isVideo);
        dialog.setOnImageEditedListener(new EditImageDialog.OnImageEditedListener() {
            @Override
            public void onImageEdited(EditImageDialog dialog) {
                // A video keeps only the drawn layers: they go into its watermark over the frames.
                holder.editedBitmap = media.isVideo ? dialog.getEditedBitmapMask() : dialog.getEditedBitmap();
                // The watermark overlay becomes visible as soon as an edit exists.
                holder.videoWatermarkView.setVisibility(View.VISIBLE);
                // The page is set up again with the holder's new editedBitmap before the dialog
                // closes.
                adapter.setupContent(holder, media);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onRepostBitmapReady(RepostHolder holder, Media media) {
        // Hides the page's spinner once its picture is ready; repost still checks repostBitmap for
        // pages that are not ready yet.
        holder.progress.setVisibility(View.GONE);
    }

    @Override
    public void onPurchase() {
        // A purchase made while this screen is open is passed to the adapter, which sets its pages
        // up again.
        adapter.forceOnPurchaseSetup();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getMain().setThemeMode(MainActivity.ThemeMode.MAIN);
    }

    private void repost(Action action) {
        int position = pager.getCurrentItem();
        RepostHolder holder = currentHolder();
        Media media = post.media.get(position);
        // A free user whose page reports usedSettings is logged and sent to the purchase screen,
        // and nothing is reposted.
        if (!ShareApp.purchased && holder.usedSettings()) {
            ShareApp.logEvent(getActivity(), BuyFragment.EVENT_BUY_PRO_REPOST_OPEN);
            getMain().openBuy();
            return;
        }
        // The caption is copied before the branches, so it is copied for videos, saves and shares
        // alike when copyCaption is on.
        if (ShareApp.copyCaption) copyCaption(getContext(), post);

        // For a video, the watermark text is the username unless the author is removed, the next
        // flag marks a free user, and the one after is false only when removeAuthor and
        // removeWatermark are both true and editedBitmap is null.
        if (media.isVideo) {
            // The server writes the author's name on the video; with nothing drawn over the
            // frames (author and watermark removed, no edits) the video is only downloaded.
            getMain().openVideoRepost(post, action, media.videoUrl, holder.removeAuthor ? "" : post.username, !ShareApp.purchased,
                    !(holder.removeAuthor && holder.removeWatermark && holder.editedBitmap == null), false);
            return;
        }
        // A picture needs the composed repostBitmap; until the adapter has made it, the user is
        // told to wait.
        if (holder.repostBitmap == null) {
            Toast.makeText(getContext(), R.string.repost_image_loading, Toast.LENGTH_SHORT).show();
            return;
        }

        // Saved pictures go to Pictures/<app name> in the shared storage, like saved videos; shared
        // ones to the cache dir, which the FileProvider serves.
        File dir = action == Action.SAVE ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ShareApp.appName) : getContext().getCacheDir();
        // The name is username_mediaId_position.jpg; for example, position 1 of media 55 by user
        // gives user_55_1.jpg. Saving the same page again overwrites that file.
        File file = writeImage(dir, post.username + "_" + post.mediaId + "_" + position + ".jpg", holder.repostBitmap);
        if (file == null) {
            Toast.makeText(getContext(), R.string.repost_image_write_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (action == Action.SAVE) {
            // The scanner adds the file to the gallery, and the dialog then shows the path and
            // offers to open it.
            MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);
            ImageUtils.showSaveCompletedDialog(getMain(), file.getAbsolutePath(), true);
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // SAVE has already returned here, so every action except SHARE is aimed at the Instagram
        // app by package.
        if (action != Action.SHARE) {
            InstagramUtils.openInstagram(getContext());
            sendIntent.setPackage("com.instagram.android");
        }
        sendIntent.setType("image/*");
        // The picture is sent as a content URI from the package's .provider authority rather than
        // as a file path.
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file));
        // Without this flag the receiving app could not read the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The caption goes along as text only when copying is on and the post has one.
        if (ShareApp.copyCaption && post.caption != null) sendIntent.putExtra(Intent.EXTRA_TEXT, post.caption);

        // Starting the intent for the chosen action is left to VideoRepostFragment.handOn.
        VideoRepostFragment.handOn(this, sendIntent, action);
    }

    /**
     * VideoRepostDialog's prepared video of this post: saved or handed on as the video repost
     * screen does with its own.
     */
    public void onVideoPrepared(String path, Action action, String caption) {
        VideoRepostFragment.onVideoPrepared(this, post, new File(path), action, caption);
    }

    /**
     * Writes the picture as JPEG into dir; null when it cannot be written.
     */
    public static File writeImage(File dir, String name, Bitmap bitmap) {
        // The result of mkdirs is not checked; if the directory is missing, the stream fails to
        // open with an IOException, which returns null.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Uses JPEG quality 95 of 100; try-with-resources closes the stream, and a failure on
            // close also lands in the catch.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Replaces the clipboard's primary clip with the post caption, labelled "caption", and
     * confirms with a toast.
     */
    public static void copyCaption(Context context, Post post) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("caption", post.caption));
        Toast.makeText(context, R.string.caption_copied, Toast.LENGTH_SHORT).show();
    }
}
