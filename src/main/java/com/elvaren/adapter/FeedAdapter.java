/*
 * Feeds a RecyclerView with a list of posts, optionally preceded by an ad row and a user header
 * row and followed by a progress row while loading. getItemCount and getItemViewType derive that
 * row layout from three states: whether admob is set while posts is non-empty, whether user is
 * set, and isLoading. setupPostHolder and setupBulkPostHolder undo the same offsets to find the
 * post index. Post rows show a media ViewPager whose page is stored back into the Post, so a
 * rebound row reopens it, and captions get tappable mention and hashtag spans that lead to
 * MainActivity.searchUser.
 */
package com.elvaren.adapter;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.dto.User;
import com.elvaren.holder.AdmobViewHolder;
import com.elvaren.holder.HomeViewHolder;
import com.elvaren.holder.Hyperlink;
import com.elvaren.holder.InternalSpan;
import com.elvaren.holder.ProgressViewHolder;
import com.elvaren.holder.UserHeaderHolder;
import com.elvaren.holder.UserHolder;
import com.elvaren.holder.UserItemBulkHolder;
import com.elvaren.util.ImageUtils;
import com.elvaren.util.Post;
import com.elvaren.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; they only need to differ from one another.
     */
    private static final int TYPE_SPONSORED = 1;
    private static final int TYPE_POST = 2;
    private static final int TYPE_PROGRESS_BAR = 3;
    private static final int TYPE_HEADER = 4;

    private boolean canSave = false;
    private boolean isLoading = false;
    private boolean isBulkMode = false;

    /**
     * Matches '@' followed by letters, digits, '_' or '-', with inner dots ("@anna.travels", not
     * the full stop after a name).
     */
    private Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+(?:\\.[A-Za-z0-9_-]+)*)");
    /**
     * Matches '#' followed by one or more word characters or characters from the listed Unicode
     * ranges, ending at the first character outside them.
     */
    private Pattern hashtagPattern = Pattern.compile("#([\\u00BF-\\u1FFF\\u2C00-\\uD7FF\\w]+)");

    /**
     * When non-null, a header row is shown for this user and every post row moves down by one.
     */
    private User user;
    private List<Post> posts;

    private MainActivity main;
    /**
     * Ad view used as the sponsored row; once set, it counts as a row only while posts is
     * non-empty.
     */
    private View admob;

    public int screenWidth;

    private OnActionListener onActionListener;

    /**
     * isBulkMode makes post rows use the user_item_bulk layout instead of user_item.
     */
    public FeedAdapter(User user, List<Post> entities, MainActivity main, boolean isBulkMode) {
        this.user = user;
        this.posts = entities;
        this.main = main;
        this.isBulkMode = isBulkMode;
        screenWidth = main.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Single-post form: user stays null, so there is no header row, and bulk mode stays off.
     */
    public FeedAdapter(Post post, MainActivity main) {
        this.posts = new ArrayList<>();
        this.posts.add(post);
        this.main = main;
        screenWidth = main.getResources().getDisplayMetrics().widthPixels;
    }

    public FeedAdapter setActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
        return this;
    }

    public void setAd(View admob) {
        // The first ad inserts a new row 0 and shifts every row down, once there are posts for it
        // to stand above. Later ads replace that row in place.
        if (this.admob == null) {
            this.admob = admob;
            if (posts.size() > 0) {
                notifyItemInserted(0);
            }
        } else {
            this.admob = admob;
            notifyItemChanged(0);
        }
    }

    /**
     * Replaces the list and redraws every row, because the ad and progress rows depend on
     * posts.size() as well.
     */
    public void setFeedEntities(List<Post> entities) {
        this.posts = entities;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_POST: {
                if (isBulkMode) {
                    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_bulk, parent, false);
                    return new UserItemBulkHolder(view);
                } else {
                    return UserHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false));
                }
            }
            case TYPE_SPONSORED:
                // Hands the existing admob view to the holder instead of inflating a layout.
                return AdmobViewHolder.newInstance(admob);
            case TYPE_HEADER: {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_fragment_header, parent, false);
                return new UserHeaderHolder(view);
            }
            case TYPE_PROGRESS_BAR:
                return ProgressViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_item, parent, false));
        }

        return HomeViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the type the holder was created with rather than recomputing it from the position.
        final int type = holder.getItemViewType();

        switch (type) {
            // Ad and progress rows have no per-position data to bind.
            case TYPE_SPONSORED:
                break;
            case TYPE_PROGRESS_BAR:
                break;
            case TYPE_POST:
                if (isBulkMode) {
                    setupBulkPostHolder((UserItemBulkHolder) holder, position);
                } else {
                    setupPostHolder((UserHolder) holder, position);
                }
                break;
            case TYPE_HEADER: {
                UserHeaderHolder userHeaderHolder = (UserHeaderHolder) holder;
                userHeaderHolder.setUp(holder.itemView.getContext(), user);
                break;
            }
            default:
                ((HomeViewHolder) holder).setItemText("text");
        }

    }

    /**
     * Uses the same offsets as setupPostHolder; with both an ad and a user, row 2 maps to
     * posts.get(0). A post with no media returns before the image is cleared.
     */
    private void setupBulkPostHolder(final UserItemBulkHolder holder, int position) {

        if (admob != null) {
            position--;
        }

        if (user != null) {
            position--;
        }

        final Post post = posts.get(position);
        if (post.media.isEmpty()) {
            return;
        }
        String path = post.media.get(0).imageUrl;

        holder.image.setImageBitmap(null);
    }

    /**
     * Binds one full post row: author, subscribed tag, relative time, caption, avatar, media pager
     * with page counter and share action. Mapping example: with an ad and a user header, rows 0
     * and 1 are taken, so row 3 gives posts.get(3 - 1 - 1) = posts.get(1).
     */
    public void setupPostHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        int adOffset = 0;
        int headerOffset = 0;
        if (admob != null) {
            adOffset = 1;
        }

        if (user != null) {
            headerOffset = 1;
        }


        final Post post = posts.get(position - adOffset - headerOffset);

        UserHolder userHolder = (UserHolder) holder;
        userHolder.username.setText(post.fullname);
        userHolder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Username and avatar both search for the author with an '@' prefix, while the tag
                // searches with '#'.
                main.searchUser("@" + post.username);
            }
        });

        // Both branches set visibility because the holder may last have shown a post with a
        // different tag state.
        if (post.subscribeTag != null) {
            userHolder.tag.setText("#" + post.subscribeTag);
            userHolder.tag.setVisibility(View.VISIBLE);
            userHolder.tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    main.searchUser("#" + post.subscribeTag);
                }
            });
        } else {
            userHolder.tag.setVisibility(View.GONE);
        }

        userHolder.time.setText(TimeUtils.getAgo(main, post.date));

        showCaption(userHolder, post);

        userHolder.avatarView.setVisibility(View.VISIBLE);
        userHolder.avatarView.setImageBitmap(null);
        ImageUtils.loadAvatar(userHolder.avatarView, post.avatar);
        userHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main.searchUser("@" + post.username);
            }
        });

        // Removes any click handler an earlier bind left on the caption.
        userHolder.captionField.setOnClickListener(null);

        // The counter is 1-based: selectedMedia 0 with 3 media items shows "1/3".
        if (post.isSingleMedia()) {
            userHolder.counter.setVisibility(View.GONE);
        } else {
            userHolder.counter.setVisibility(View.VISIBLE);
            userHolder.counter.setText((post.selectedMedia + 1) + "/" + post.media.size());
        }

        // A new MediaAdapter on every bind, holding this row's share button.
        MediaAdapter adapter = new MediaAdapter(main, post.media);
        adapter.shareButton = userHolder.shareButton;
        userHolder.viewPager.setAdapter(adapter);

        // Pager height comes from the post's first media item, so every page of the post shares
        // that height.
        userHolder.viewPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtils.getHeight(main, post.first())));
        userHolder.viewPager.postInvalidate();

        // A recycled row drops the listener of the post it showed before.
        userHolder.viewPager.clearOnPageChangeListeners();
        // Restoring the saved page before the new listener is added keeps this jump from calling
        // stopVideo or rewriting selectedMedia.
        userHolder.viewPager.setCurrentItem(post.selectedMedia);
        userHolder.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((MediaAdapter) userHolder.viewPager.getAdapter()).stopVideo();
                post.selectedMedia = position;

                userHolder.counter.setText((post.selectedMedia + 1) + "/" + post.media.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each bind resets the share button to disabled; a tap opens sharing for this post and
        // then notifies the optional action listener.
        userHolder.shareButton.setEnabled(false);
        userHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main.openShare(post);

                if (onActionListener != null) {
                    onActionListener.onRepost();
                }
            }
        });
    }

    /**
     * Non-empty captions go through getHashText, are parsed as HTML and then get mention and
     * hashtag spans; LinkMovementMethod is what lets those spans receive taps. A null or empty
     * caption hides the field.
     */
    private void showCaption(UserHolder holder, Post post) {
        if(!TextUtils.isEmpty(post.caption)) {
            holder.captionField.setText(gatherLinksForTextView(holder, Html.fromHtml(com.elvaren.util.TextUtils.getHashText(post.caption))));
            holder.captionField.setMovementMethod(LinkMovementMethod.getInstance());
            holder.captionField.setVisibility(View.VISIBLE);
        } else {
            holder.captionField.setText(null);
            holder.captionField.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one Hyperlink per match of pattern in s, with its start and end offsets and a ShareBlue
     * span whose user and tag callbacks both call searchUser. The offsets index into s, so the
     * spans must be set on that same text.
     */
    private void gatherLinks(ArrayList<Hyperlink> links, Spannable s, Pattern pattern) {
        // Matcher matching the pattern
        Matcher m = pattern.matcher(s);

        while (m.find()) {
            Hyperlink link = new Hyperlink();

            //Create a subsequence for the span
            CharSequence subSequence = s.subSequence(m.start(), m.end());
            link.textSpan = subSequence;

            link.span = new InternalSpan(link.textSpan.toString(), main.getResources().getColor(R.color.ShareBlue), new InternalSpan.SpanListener() {
                @Override
                public void onUser(String name) {
                    main.searchUser(name);
                }

                @Override
                public void onTag(String tag) {
                    main.searchUser(tag);
                }
            });
            link.start = m.start();
            link.end = m.end();

            //... and add the link to the list
            links.add(link);
        }
    }

    /**
     * Clears the holder's link list first so a recycled row does not reapply links from its
     * previous caption, then collects mentions before hashtags and sets each as an exclusive span.
     * Any exception is logged, and the text is returned with whatever spans were set before it.
     */
    private SpannableString gatherLinksForTextView(UserHolder holder, Spanned spanned) {
        SpannableString s = new SpannableString(spanned);
        try {
            holder.links.clear();
            gatherLinks(holder.links, s, mentionPattern);
            gatherLinks(holder.links, s, hashtagPattern);

            for (Hyperlink link : holder.links) {
                s.setSpan(link.span, link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }

        return s;
    }

    @Override
    public int getItemCount() {
        // Example: 3 posts with a user, an ad and loading on give 3 + 1 + 1 + 1 = 6 rows.
        int itemCount = posts.size();

        if (user != null) {
            itemCount += 1;
        }

        // The ad row counts only when there is at least one post.
        if (admob != null && posts.size() > 0) {
            itemCount += 1;
        }

        if (isLoading) {
            itemCount++;
        }

        return itemCount;
    }

    /**
     * Tracing the 6-row example: row 0 is the ad, 1 the header, 2 to 4 posts and 5 the progress
     * row. With no ad, no user and no loading, every row is a post.
     */
    @Override
    public int getItemViewType(int position) {

        // With an ad shown, row 0 is the ad, row 1 is the header when a user is set, and the
        // progress row is the last row.
        if (admob != null && posts.size() > 0) {
            if (position == 0) {
                return TYPE_SPONSORED;
            }

            if (position == 1 && user != null) {
                return TYPE_HEADER;
            }

            if (isLoading) {
                if (position == getItemCount() - 1) {
                    return TYPE_PROGRESS_BAR;
                } else {
                    return TYPE_POST;
                }
            } else {
                return TYPE_POST;
            }
        }

        // Without an ad, the header is row 0 only when a user is set, and the progress row is the
        // last row.
        if (position == 0 && user != null) {
            return TYPE_HEADER;
        }

        if (isLoading) {
            if (position == getItemCount() - 1) {
                return TYPE_PROGRESS_BAR;
            } else {
                return TYPE_POST;
            }
        } else {
            return TYPE_POST;
        }
    }

    /**
     * The progress row is added or removed at the end, so the whole list is redrawn.
     */
    public void setIsLoading(boolean loading) {
        isLoading = loading;
        notifyDataSetChanged();
    }

    public FeedAdapter setCanSave(boolean canSave) {
        return this;
    }

    /**
     * Called after a post row's share button has opened sharing.
     */
    public interface OnActionListener {
        void onRepost();
    }

}
