/*
 * Caches the child views of one sponsored list row so a RecyclerView adapter can bind an ad into
 * it; the constructor looks up each view once by id from the inflated row and keeps it in a public
 * field, and newInstance only delegates to that constructor.
 */
package com.elvaren.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.elvaren.R;

public class NewSponsoredViewHolder extends RecyclerView.ViewHolder {
	
	public View view;
	public ImageView icon;
    public TextView title, context, text, actionTitle;
    public FrameLayout adContainer;
    public MediaView mediaView;
    public View actionView;

	public static NewSponsoredViewHolder newInstance(View parent) {
		return new NewSponsoredViewHolder(parent);
	}

	public NewSponsoredViewHolder(View parent) {
		super(parent);
		view = parent;
		icon = (ImageView) parent.findViewById(R.id.icon);
        title = (TextView) parent.findViewById(R.id.title);
        adContainer = (FrameLayout) parent.findViewById(R.id.adContainer);
        // If the row has a view with this id, it must be a MediaView, or the cast throws
        // ClassCastException while the holder is built.
        mediaView = (MediaView) parent.findViewById(R.id.media);
        context = (TextView) parent.findViewById(R.id.context);
        text = (TextView) parent.findViewById(R.id.text);
        actionView = parent.findViewById(R.id.actionView);
        actionTitle = (TextView) parent.findViewById(R.id.actionTitle);
	}
}
