/*
 * Downloads videos by URL into an on-disk cache and reports results to callbacks. load starts one
 * LoadVideoThread per URL and tracks it in activeThreads. A later request for a URL still in
 * flight is attached to that thread rather than starting another download. The thread names the
 * file from a SHA-1 of the URL and reuses a cached file whose size matches the server's
 * Content-Length; otherwise it streams the body to disk. Progress, success and failure are posted
 * through handler, and the final post also removes the URL from activeThreads, so a new load for
 * that URL starts fresh only after the result is delivered.
 */
package com.elvaren.video;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.elvaren.app.ShareApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoLoader {
    /**
     * Single shared instance; the Context passed on the first getInstance call decides the cache
     * location, and later Context arguments are ignored.
     */
    private static VideoLoader ourInstance;
    private static final String TAG = ShareApp.appName + "/" + VideoLoader.class.getName();
    /**
     * Cap on files in cacheDir; reaching it before a download deletes one oldest file.
     */
    private static final int CACHE_MAX_FILES = 20;

    /**
     * Keyed by URL string; an entry lives from load until the handler runs that thread's final
     * success or error post.
     */
    private static Map<String, LoadVideoThread> activeThreads = new HashMap<>();

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed the singleton; every callback and every activeThreads removal runs there.
     */
    private Handler handler = new Handler();

    private File cacheDir;

    public static VideoLoader getInstance(Context context) {
        if (ourInstance == null)
            ourInstance = new VideoLoader(context);

        return ourInstance;
    }

    private VideoLoader(Context context) {
        File storageDir = null;

        // External app storage is tried only when mounted; getExternalFilesDir may still return
        // null, which falls through to the internal cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDir = context.getExternalFilesDir(null);
        }

        if (storageDir == null)
            storageDir = context.getCacheDir();

        cacheDir = new File(storageDir, "videos");

        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    // Deletes the oldest file in the cache directory
    private void clearFileCache() {
        // Deletes only one file per call, the one with the smallest lastModified; the caller
        // invokes this only when at least CACHE_MAX_FILES entries exist, so files is non-empty
        // here.
        File[] files = cacheDir.listFiles();

        File oldestFile = files[0];

        for (int i = 0; i < files.length; ++i) {
            if (files[i].lastModified() < oldestFile.lastModified())
                oldestFile = files[i];
        }

        oldestFile.delete();
    }

    public void load(String urlString, VideoLoadCallback callback) {
        // A URL present in the map means its download has not yet delivered a result, so the new
        // callback can still join it.
        LoadVideoThread thread = activeThreads.get(urlString);

        if (thread == null) {
            thread = new LoadVideoThread(urlString, callback);
            activeThreads.put(urlString, thread);
            thread.start();
        } else {
            // A callback attached while the thread is running receives progress updates from that
            // point on and the shared final result.
            thread.addCallback(callback);
        }
    }

    /**
     * Maps a URL to a fixed cache file name: SHA-1 of the URL's bytes in the platform default
     * charset, as 40 lowercase hex digits plus .mp4. Returns null only if SHA-1 is unavailable.
     */
    public static String getFileNameForUrl(String urlString) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            mDigest.update(urlString.getBytes());

            byte digest[] = mDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // Adding 0x100 forces a three-digit hex string whose leading 1 is dropped, giving
                // a zero-padded pair; for example byte 0x0A becomes 266, "10a", then "0a".
                hexString.append(Integer
                        .toString((digest[i] & 0xFF) + 0x100, 16)
                        .substring(1));
            }

            return hexString.toString() + ".mp4";
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "no such algorithm: " + e.toString());
        }

        return null;
    }

    /**
     * Downloads one URL on a background thread and fans each result out to every callback in
     * callbacks, posting all notifications through handler.
     */
    private class LoadVideoThread extends Thread {
        private final String urlString;

        public LoadVideoThread(String urlString, VideoLoadCallback callback) {
            this.urlString = urlString;
            this.callbacks.add(callback);
        }

        private final List<VideoLoadCallback> callbacks = new ArrayList<>();

        @Override
        public void run() {
            InputStream is = null;
            FileOutputStream fileOutput = null;
            try {
                File[] files = cacheDir.listFiles();
                // Makes room before a new file may be added; only one file is removed even if the
                // count is above the limit.
                if (files.length >= CACHE_MAX_FILES)
                    clearFileCache();

                final URL url = new URL(urlString);
                final HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                // Connect and read each time out after 30 seconds.
                conn.setInstanceFollowRedirects(true);
                is = conn.getInputStream();

                final File downloadingMediaFile = new File(cacheDir, getFileNameForUrl(urlString));

                // An existing file is reused only when its byte size equals the Content-Length
                // header, so a partial file from an earlier failed run is downloaded again.
                int length = conn.getContentLength();
                if (downloadingMediaFile.exists() && downloadingMediaFile.length() == length) {
                    is.close();
                    // The input stream is closed without reading the body, and each callback
                    // receives a Video built from the existing file.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activeThreads.remove(LoadVideoThread.this.urlString);

                            for (VideoLoadCallback callback : callbacks) {
                                callback.onSuccess(new Video(downloadingMediaFile, url));
                            }
                        }
                    });

                    return;
                }

                // Opening the stream truncates any stale file of the same name before writing.
                fileOutput = new FileOutputStream(downloadingMediaFile);
                byte[] buffer = new byte[16384];

                int total = 0, count, lastProgress = 0;
                while ((count = is.read(buffer)) != -1) {
                    fileOutput.write(buffer, 0, count);

                    total += count;
                    // Percent of Content-Length received, rounded; e.g. 8192 of 20000 bytes gives
                    // 40.96, rounded to 41.
                    final int progress = Math.round(((float)total * 100) / (float)length);

                    // Posts only when the rounded percent rises, so at most one update per
                    // percentage point reaches the callbacks.
                    if (progress > lastProgress) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (VideoLoadCallback callback : callbacks) {
                                    callback.publishProgress(progress);
                                }
                            }
                        });

                        lastProgress = progress;
                    }
                }

                // Streams are closed before the success post so callbacks see the complete file.
                fileOutput.flush();
                fileOutput.close();
                is.close();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removing the entry on the handler thread, just before notifying, means
                        // any later load call on that thread starts a new download.
                        activeThreads.remove(LoadVideoThread.this.urlString);

                        for (VideoLoadCallback callback : callbacks) {
                            callback.onSuccess(new Video(downloadingMediaFile, url));
                        }
                    }
                });
            } catch (final Exception e) {
                // Any failure, including timeouts and HTTP error responses raised by
                // getInputStream, closes whichever streams were opened and reports onError to
                // every callback; a partly written file stays on disk.
                try {
                    if (fileOutput != null) fileOutput.close();
                    if (is != null) is.close();
                } catch (Exception ignored) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activeThreads.remove(LoadVideoThread.this.urlString);

                        for (VideoLoadCallback callback : callbacks) {
                            callback.onError();
                        }
                    }
                });
            }
        }

        public void addCallback(VideoLoadCallback callback) {
            callbacks.add(callback);
        }
    }

    /**
     * Callback type used by load; each method is invoked on the handler's thread.
     */
    public interface VideoLoadCallback {
        void onError();

        void onSuccess(Video video);

        void publishProgress(int progress);
    }
}
