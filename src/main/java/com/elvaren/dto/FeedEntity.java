/*
 * Holds the data for one feed item: the media id and owner, counts, image links at three
 * resolutions, an optional video link, ad, promo and like flags, and an optional native ad. Some
 * getters supply fallbacks instead of raw fields, so comments are never null, the full name falls
 * back to the nickname, and the type defaults to "image". Equality and hashing use only the media
 * id, so copies of the same post count as one in sets and list lookups. toBundle copies a subset
 * of the fields into an Android Bundle, adding the video link only for video items.
 */
package com.elvaren.dto;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.ads.NativeAd;

import java.util.Collections;
import java.util.List;

public class FeedEntity {
    private String mediaId;
    private long userId;
    private String nickname;
    private String fullName;
    private int likesCount;
    private int commentsCount;
    private String avatar;
    private String thumbResolution;
    private String normalResolution;
    private String lowResolution;
    private List<Comment> comments;
    /**
     * A Boolean rather than a boolean, so null can mean the follow state is unset; callers that
     * unbox the getter's result get a NullPointerException on null.
     */
    private Boolean isFollowing;
    private long ago;
    private String location;
    private String link;
    private String type;
    private String videoUrl;
    private boolean isAd;
    private boolean isPromo;
    private boolean isLiked;
    private String captionStr;
    /**
     * Set only for ad entries; for regular posts it stays null.
     */
    private NativeAd ad;
    private int height;
    private int width;
    private boolean showHowTo = false;
    /**
     * Public and null by default; nothing in this class reads or writes it.
     */
    public String subscribeTag = null;

    public List<Comment> getComments() {
        // Gives back the shared immutable empty list when no comments were set, so callers can
        // loop without a null check but must not add to the result.
        return comments != null ? comments : Collections.emptyList();
    }

    public static final String PHOTO = "photo";
    public static final String VIDEO = "video";

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public long getAgo() {
        return ago;
    }

    public void setAgo(long ago) {
        this.ago = ago;
    }

    public Boolean getIsFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(Boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Takes a boxed Long and unboxes it into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFullName() {
        // Uses fullName only when it is non-null and non-empty. For example, fullName "" with
        // nickname "n1" returns "n1".
        return !TextUtils.isEmpty(fullName) ? fullName : nickname;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Boxes the primitive count, so it never returns null.
     */
    public Integer getLikesCount() {
        return likesCount;
    }

    /**
     * Unboxes the argument, so a null count throws NullPointerException instead of clearing the
     * field.
     */
    public void setLikesCount(Integer likesCount) {
        this.likesCount = likesCount;
    }

    public Integer getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(Integer commentsCount) {
        this.commentsCount = commentsCount;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNormalResolution(String normalResolution) {
        this.normalResolution = normalResolution;
    }

    public String getNormalResolution() {
        return normalResolution;
    }

    public String getThumbResolution() {
        return thumbResolution;
    }

    public void setThumbResolution(String thumbResolution) {
        this.thumbResolution = thumbResolution;
    }

    public boolean getLiked() {
        return isLiked;
    }

    public void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    @Override
    public boolean equals(Object o) {
        // Only mediaId is compared, so two entries for the same media with different counts or
        // flags are equal. An entry without one, such as an ad, equals only itself.
        return o instanceof FeedEntity ? o == this || mediaId != null && mediaId.equals(((FeedEntity) o).getMediaId()) : false;
    }

    @Override
    public int hashCode() {
        // Matches equals: entries without a media id all hash to 0 and still compare equal only to
        // themselves.
        return mediaId != null ? mediaId.hashCode() : 0;
    }

    public void setLowResolution(String lowResolution) {
        this.lowResolution = lowResolution;
    }

    public String getLowResolution() {
        return lowResolution;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public String getType() {
        // An unset type reads as "image", which is neither the PHOTO nor the VIDEO constant.
        return type != null ? type : "image";
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public void setVideoUrl(String url) {
        this.videoUrl = url;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setIsAd(boolean isAd) {
        this.isAd = isAd;
    }

    public boolean isPromo() {
        return this.isPromo;
    }

    public void setIsPromo(boolean isPromo) {
        this.isPromo = isPromo;
    }

    public boolean isShowHowTo() {
        return showHowTo;
    }

    public void setShowHowTo(boolean showHowTo) {
        this.showHowTo = showHowTo;
    }

    public void setCaptionStr(String captionStr) {
        this.captionStr = captionStr;
    }

    public String getCaptionStr() {
        return this.captionStr;
    }

    public void setAd(NativeAd ad) {
        this.ad = ad;
    }

    public NativeAd getAd() {
        return ad;
    }

    /**
     * Keys are fixed strings that the receiving side must read back with the same names; values
     * left unset are stored as null.
     */
    public Bundle toBundle() {
        Bundle data = new Bundle();
        data.putString("caption", this.getCaptionStr());
        data.putString("imageUrl", this.getNormalResolution());
        data.putString("username", this.getNickname());
        data.putString("type", this.getType());
        data.putString("mediaId", this.getMediaId());
        data.putString("avatar", this.getAvatar());
        // getType never returns null, so calling equals on it cannot throw here.
        if (this.getType().equals(FeedEntity.VIDEO)) {
            data.putString("videoUrl", this.getVideoUrl());
        }

        return data;

    }

}
