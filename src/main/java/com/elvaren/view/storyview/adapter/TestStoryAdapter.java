/*
 * Sample adapter with three pages coloured red, green and blue, each given 3000 ms. The middle
 * page is ON_ACTION, so it waits instead of timing out, and every page's button sends ACTION_NEXT
 * with next true through the base class to the attached StoryView.
 */
package com.elvaren.view.storyview.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

public class TestStoryAdapter extends StoryViewAdapter {

    public static final int ACTION_NEXT = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.test_view_holder, parent, false);
        return new TestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only TestViewHolder is ever created, so the cast holds; positions other than 0 to 2 keep
        // the inflated background.
        TestViewHolder vh = (TestViewHolder) holder;
        if(position == 0){
            vh.view.setBackgroundColor(Color.RED);
        }
        if(position == 1){
            vh.view.setBackgroundColor(Color.GREEN);
        }
        if(position == 2){
            vh.view.setBackgroundColor(Color.BLUE);
        }
    }

    @Override
    public int getItemDuration(int position) {
        return 3000;
    }

    @Override
    public DurationType getItemDurationType(int position) {
        // Position 1 is the green page, the one that waits; the indicator then pulses instead of
        // using its 3000 ms.
        if(position == 1) {
            return DurationType.ON_ACTION;
        } else {
            return DurationType.ON_TIME;
        }
    }

    @Override
    public int getItemCount() {
        return 3;
    }

    public class TestViewHolder extends RecyclerView.ViewHolder {

        public View view;
        public View button;

        public TestViewHolder(View parent) {
            super(parent);
            this.view = parent;
            this.button = parent.findViewById(R.id.button);
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action(ACTION_NEXT, true);
                }
            });
        }
    }
}
