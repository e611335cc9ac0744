package com.elvaren.util;

/**
 * One picture or video of a post. The size is the picture's, in pixels, and sets the pager height.
 */
public class Media {
    public String imageUrl;
    public String videoUrl;
    public boolean isVideo;
    public int width;
    public int height;
}
