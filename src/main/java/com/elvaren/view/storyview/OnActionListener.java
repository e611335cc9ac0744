/*
 * Callback receiving the action value passed to StoryView.onAdapterAction.
 */
package com.elvaren.view.storyview;

public interface OnActionListener {
    void onAction(int pos);
}
