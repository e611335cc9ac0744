package com.elvaren.video;

import java.io.File;
import java.net.URL;

/**
 * A downloaded video: the cached file and the URL it came from.
 */
public class Video {
    private File file;
    private URL url;

    public Video(File file, URL url) {
        this.file = file;
        this.url = url;
    }

    public File getFile() {
        return file;
    }

    public URL getUrl() {
        return url;
    }
}
