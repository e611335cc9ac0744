/*
 * A RecyclerView that builds its own ExploreAdapter and vertical layout manager at construction,
 * so a layout only needs to declare it and then pass in top posts through setTop.
 */
package com.elvaren.view.explorerecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.activity.MainActivity;
import com.elvaren.util.Post;

import java.util.List;

public class ExploreRecyclerView extends RecyclerView {

    public ExploreRecyclerView(Context context) {
        this(context, null);
    }

    public ExploreRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors chain here, so setup runs exactly once per instance.
     */
    public ExploreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private ExploreAdapter adapter;

    private void setup(){
        adapter = new ExploreAdapter(main());
        setLayoutManager(new LinearLayoutManager(main()));
        setAdapter(adapter);
    }

    /**
     * Logs the post count and forwards the posts to the adapter, which copies them into its own
     * list.
     */
    public void setTop(List<Post> posts){
        Log.d("Top flow", "Setting top with posts: " + String.valueOf(posts.size()));
        adapter.setTopEntities(posts);
    }

    /**
     * Casts the view's context to MainActivity, so this view must be created with that activity as
     * its context or construction fails with a ClassCastException.
     */
    private MainActivity main(){
        return (MainActivity)getContext();
    }

}
