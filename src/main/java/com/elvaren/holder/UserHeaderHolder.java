/*
 * Binds a user profile header: avatar, full name, bio, and post, follower and following counts,
 * plus a button that opens the profile in Instagram. setUp fills every view from a User and runs
 * each count through format, which shortens large numbers in steps that depend on the device
 * language.
 */
package com.elvaren.holder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.dto.User;
import com.elvaren.util.ImageUtils;
import com.elvaren.util.InstagramUtils;
import com.elvaren.view.AvatarView;

import java.text.NumberFormat;
import java.util.Locale;

public class UserHeaderHolder extends RecyclerView.ViewHolder {

    private static final int HUNDRED_MILLIONS = 100000000;
    private static final int MILLION = 1000000;
    private static final int TEN_THOUSANDS = 10000;
    private static final int THOUSAND = 1000;

    /**
     * US locale so plain counts use comma grouping whatever the device locale, e.g. 9999 becomes
     * 9,999.
     */
    private static final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    AvatarView avatar;
    TextView userFullName;
    TextView postCount;
    TextView followerCount;
    TextView followingCount;
    TextView postsText;
    TextView followersText;
    TextView followingsText;
    TextView bio;
    Button openInstagram;

    public UserHeaderHolder(View view) {
        super(view);
        avatar = view.findViewById(R.id.userAvatar);
        postsText = view.findViewById(R.id.postsText);
        followersText = view.findViewById(R.id.followersText);
        followingsText = view.findViewById(R.id.followingsText);
        postCount = view.findViewById(R.id.postCount);
        followerCount = view.findViewById(R.id.followerCount);
        followingCount = view.findViewById(R.id.followingCount);
        userFullName = view.findViewById(R.id.userFullName);
        bio = view.findViewById(R.id.userBio);
        openInstagram = view.findViewById(R.id.openInstagram);
    }

    public void setUp(final Context context, final User user) {
        // Fields of user are read without null checks, so user must be non-null.
        ImageUtils.loadAvatar(avatar, user.avatar);
        final String formattedPostCount = format(context, user.postCount);
        final String formattedFollowerCount = format(context, user.followerCount);
        final String formattedFollowingCount = format(context, user.followingCount);
        postsText.setVisibility(View.VISIBLE);
        followersText.setVisibility(View.VISIBLE);
        followingsText.setVisibility(View.VISIBLE);
        userFullName.setText(user.fullName);
        postCount.setText(formattedPostCount);
        followerCount.setText(formattedFollowerCount);
        followingCount.setText(formattedFollowingCount);
        bio.setText(user.bio);

        openInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // context must be a MainActivity, or this cast throws when the button is tapped;
                // any "@" in the username is stripped first.
                InstagramUtils.showProfileInInstagram((MainActivity) context, user.username.replace("@", ""));
            }
        });
    }

    private String format(Context context, int value) {
        // Japanese devices group by ten thousands: 35000 gives 3.5 plus thousand_short, 25000000
        // gives 2500 plus thousand_short, and 250000000 gives 2.5 plus million_short.
        if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            if (value > HUNDRED_MILLIONS)
                return String.format(Locale.US, "%.1f", 1f * value / HUNDRED_MILLIONS) + context.getString(R.string.million_short);
            if (value > MILLION * 10)
                return Math.round(1f * value / TEN_THOUSANDS) + context.getString(R.string.thousand_short);
            if (value > TEN_THOUSANDS)
                return String.format(Locale.US, "%.1f", 1f * value / TEN_THOUSANDS) + context.getString(R.string.thousand_short);

            return numberFormat.format(value);
        }
        // Elsewhere 150000000 gives 150, 2500000 gives 2.5 and 25000 gives 25.0, each with its
        // suffix; the tests are strict, so exactly 10000 falls through to 10,000.
        if (value > HUNDRED_MILLIONS)
            return Math.round(1f * value / MILLION) + context.getString(R.string.million_short);
        if (value > MILLION)
            return String.format(Locale.US, "%.1f", 1f * value / MILLION) + context.getString(R.string.million_short);
        if (value > TEN_THOUSANDS)
            return String.format(Locale.US, "%.1f", 1f * value / THOUSAND) + context.getString(R.string.thousand_short);
        return numberFormat.format(value);
    }
}
