/*
 * Base adapter for story pages: subclasses supply each page's duration and how it ends, and
 * holders call action, pause or resume to reach the StoryView given through setStoryView.
 */
package com.elvaren.view.storyview.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.view.storyview.StoryView;

public abstract class StoryViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private StoryView storyView;

    public void setStoryView(StoryView storyView) {
        this.storyView = storyView;
    }

    /**
     * Each call is silently dropped while no StoryView is attached.
     */
    public void action(int actionId, boolean next) {
        if (storyView != null) {
            storyView.onAdapterAction(actionId, next);
        }
    }

    public void pause() {
        if (storyView != null) {
            storyView.pause();
        }
    }

    public void resume() {
        if (storyView != null) {
            storyView.resume();
        }
    }

    public abstract int getItemDuration(int position);
    public abstract DurationType getItemDurationType(int position);
}
