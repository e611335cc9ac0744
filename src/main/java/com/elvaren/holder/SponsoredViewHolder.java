/*
 * Holds the child views of a sponsored feed row for an androidx RecyclerView adapter, combining
 * post-style views (image, caption, likes count, share button, video container and play controls,
 * user header) with ad views (ad row, install and action buttons, ad container). The constructor
 * resolves each view once by id from the inflated row, and newInstance delegates to it.
 */
package com.elvaren.holder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;
import com.elvaren.view.FillBar;
import com.elvaren.view.ShareButton;

public class SponsoredViewHolder extends RecyclerView.ViewHolder {

	/**
	 * parent keeps the row root passed to the constructor; the other fields on this line are
	 * untyped Views found inside that root.
	 */
	public View parent, videoControls, cameraCenter, camera, play, pause;
	public TextView likesCount, captionField, fullName, time;
	public FillBar progressBar;
	public ShareButton shareButton;
	public ImageButton openInInstagram;
	public ImageView image, avatar;
	public VideoView videoView;
	public FrameLayout videoContainer, adContainer;
    public View userInfoLayout, bottomRow, adRow, installButton, adAction;
	public View howToPromoButton;

	public static SponsoredViewHolder newInstance(View parent) {
		return new SponsoredViewHolder(parent);
	}

	public SponsoredViewHolder(View parent) {
		super(parent);
		// No explicit casts are needed because findViewById is generic here; an id absent from the
		// row leaves its field null, while a view of another type throws ClassCastException at its
		// assignment.
		howToPromoButton = parent.findViewById(R.id.howToPromoButton);
		this.parent = parent;
		image = parent.findViewById(R.id.image);
		likesCount = parent.findViewById(R.id.likesCount);
		progressBar = parent.findViewById(R.id.progressBar);
		captionField = parent.findViewById(R.id.captionField);
		shareButton = parent.findViewById(R.id.shareButton);
		openInInstagram = parent.findViewById(R.id.openInInstagram);
		videoContainer = parent.findViewById(R.id.videoContainer);
		videoControls = parent.findViewById(R.id.videoControls);
		cameraCenter = parent.findViewById(R.id.feed_camera_center);
		camera = parent.findViewById(R.id.feed_camera);
		play = parent.findViewById(R.id.feed_play);
		pause = parent.findViewById(R.id.feed_pause);
        bottomRow = parent.findViewById(R.id.bottomRow);
        adRow = parent.findViewById(R.id.adRow);
        installButton = parent.findViewById(R.id.installButton);
        adAction = parent.findViewById(R.id.adAction);
		userInfoLayout = parent.findViewById(R.id.userInfoLayout);
		time = parent.findViewById(R.id.time);
		avatar = parent.findViewById(R.id.avatar);
		// The field name and the layout id differ: fullName is read from the view with id
		// username.
		fullName = parent.findViewById(R.id.username);
		adContainer = parent.findViewById(R.id.adContainer);
	}
}
