/*
 * Lets the user pick an app that can receive a shared video or image, and reports the choice as an
 * Intent. The constructor asks the package manager which activities handle ACTION_SEND for the
 * chosen MIME type, shows them in a grid through ShareAdapter, and on a tap hands the selected
 * package to the callback set with setSelectCallback. show() and dismiss() are overridden so the
 * content view grows in on opening and shrinks out before the window really closes.
 */
package com.elvaren.view;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.R;

import java.util.List;

public class ShareDialog extends Dialog {
    /**
     * Stays null until setSelectCallback is called; until then taps are ignored.
     */
    private OnSelectCallback selectCallback;

    /**
     * Returns this so it can be chained, e.g. new ShareDialog(ctx,
     * "video").setSelectCallback(cb).show().
     */
    public ShareDialog setSelectCallback(OnSelectCallback selectCallback) {
        this.selectCallback = selectCallback;
        return this;
    }

    public ShareDialog(Context context, final String type) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.share_dialog);
        GridView grid = (GridView) findViewById(R.id.grid);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (type.equals("video")) {
            shareIntent.setType("video/mp4");
        } else {
            shareIntent.setType("image/*");
        }
        // Yields one entry per matching activity, so an app may appear more than once; an empty
        // result leaves the grid empty.
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        grid.setAdapter(new ShareAdapter(context, activities));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent result = new Intent();
                // The result carries only the target package, so the caller must add action, type
                // and extras. position indexes the same list the adapter shows.
                result.setPackage(activities.get(position).activityInfo.packageName);
                // A selection does not close the dialog; that is left to the callback.
                if (selectCallback != null) selectCallback.onSelect(result);
            }
        });
    }

    /**
     * Binds each ResolveInfo to a grid cell showing the owning app's label and icon.
     */
    static class ShareAdapter extends BaseAdapter {
        Context context;
        List activities;

        ShareAdapter(Context context, List activities) {
            this.context = context;
            this.activities = activities;
        }

        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int i) {
            return activities.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ContentHolder holder;
            // A null view means there is no recycled cell, so one is inflated and its child views
            // are cached in a ContentHolder tag; otherwise the cached holder is reused.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.share_item, viewGroup, false);
                holder = new ContentHolder(view);
                view.setTag(holder);
            } else {
                holder = (ContentHolder) view.getTag();
            }
            // Label and icon come from the application, not the activity, so two send activities
            // from one app look alike.
            holder.title.setText(((ResolveInfo) activities.get(i)).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
            holder.icon.setImageDrawable(((ResolveInfo) activities.get(i)).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
            return view;
        }


    }

    static class ContentHolder {

        public ContentHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.text);
        }

        ImageView icon;
        TextView title;
    }

    public interface OnSelectCallback {
        public void onSelect(Intent intent);
    }

    @Override
    public void show() {
        super.show();
        animateShow();
    }

    private void animateShow() {
        final View layout = findViewById(R.id.content);
        // Posting defers the animation until the view has been laid out in the shown window;
        // visibility is switched on only as the animation starts.
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate().setDuration(300).scaleY(1).scaleX(1).alpha(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        });
    }

    private void animateDismiss() {
        final View layout = findViewById(R.id.content);
        layout.post(new Runnable() {
            @Override
            public void run() {
                // Shrinks to half size while fading out over 300 ms; only when that ends does the
                // window close.
                layout.animate().setDuration(300).scaleX(0.5f).scaleY(0.5f).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        superDismiss();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        });
    }

    /**
     * Gives the listener a route to Dialog.dismiss(); calling dismiss() there would hit the
     * override below and restart the exit animation.
     */
    private void superDismiss() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Every dismiss, including one from the callback, only starts the exit animation; the
        // window closes when that animation ends.
        animateDismiss();
    }
}
