/*
 * RecyclerView holder for a user post row with caption, username, tag, time, a counter, an avatar,
 * a media pager and a share button. It also carries a per-holder list of Hyperlink records.
 */
package com.elvaren.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elvaren.R;
import com.elvaren.view.AvatarView;

import java.util.ArrayList;

public class UserHolder extends RecyclerView.ViewHolder {
    public View shareButton;
    public TextView captionField, username, tag, time, counter;
    public ViewPager viewPager;
    public AvatarView avatarView;

    public UserHolder(final View parent) {
        super(parent);
        captionField = parent.findViewById(R.id.captionField);
        shareButton = parent.findViewById(R.id.repostNow);
        username = parent.findViewById(R.id.username);
        time = parent.findViewById(R.id.time);
        tag = parent.findViewById(R.id.tag);
        viewPager = parent.findViewById(R.id.mediaPager);
        counter = parent.findViewById(R.id.counter);
        avatarView = parent.findViewById(R.id.avatar);
    }

    public static UserHolder newInstance(View parent) {
        return new UserHolder(parent);
    }

    /**
     * Initialised per instance before the constructor body runs, so each holder starts with its
     * own empty list.
     */
    public ArrayList<Hyperlink> links = new ArrayList<>();
}
