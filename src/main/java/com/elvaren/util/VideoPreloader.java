/*
 * Keeps the media id passed to its constructor in a private field.
 */
package com.elvaren.util;

public class VideoPreloader {
    private String mediaId;
    public VideoPreloader(String mediaId) {
        this.mediaId = mediaId;
    }

    public void load() {
    }
}
