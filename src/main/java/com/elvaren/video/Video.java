package com.elvaren.video;

import java.io.File;
import java.net.URL;

/**
 * A downloaded video: the cached file and the URL it came from.
 */
public class Video {
    private File file;
    private URL tag;

    public Video(File file, URL tag) {
        this.file = file;
        this.tag = tag;
    }

    public File getFile() {
        return file;
    }

    public URL getTag() {
        return tag;
    }
}
