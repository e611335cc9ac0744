/*
 * Callback told when StoryView finishes its pages or shows a page.
 */
package com.elvaren.view.storyview;

public interface OnProgressListener {
    void onFinished();
    void onPageChanged(int index);
}
