/*
 * Callback contract reporting a loaded video, a failed load, or integer download progress.
 */
package com.elvaren.video;

public interface VideoLoadCallback {
    void onSuccess(Video video);
    void onError();

    void publishProgress(int progress);
}
