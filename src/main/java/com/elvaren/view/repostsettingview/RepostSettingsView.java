/*
 * Inflates a layout holding a horizontal RecyclerView and wires it to a RepostSettingsAdapter.
 * Callers pass the actions in with setActions, and after changing an action in place they call
 * update to redraw. reset clears every selection.
 */
package com.elvaren.view.repostsettingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

import java.util.List;

public class RepostSettingsView extends FrameLayout {

    private RecyclerView recyclerView;
    private RepostSettingsAdapter adapter;

    /**
     * Calls init with no arguments, so attrs is an empty array and the attribute step is skipped.
     */
    public RepostSettingsView(Context context) {
        super(context);
        init();
    }

    public RepostSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RepostSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * The varargs parameter lets every constructor share this method, whether or not it has an
     * AttributeSet.
     */
    private void init(AttributeSet... attrs){
        LayoutInflater.from(getContext()).inflate(R.layout.repost_settings_view, this, true);

        recyclerView = findViewById(R.id.recyclerView);

        // Horizontal, so the setting buttons sit side by side in one row.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        adapter = new RepostSettingsAdapter(getContext());
        recyclerView.setAdapter(adapter);

        if(attrs.length>0){
            obtainAttributes(attrs[0]);
        }
    }

    private void obtainAttributes(AttributeSet attr){

    }

    public void setActions(List<RepostSettingsAction> actions){
        this.adapter.setActions(actions);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Rebinds every row; use it after changing an action's selected, name or icon in place, since
     * the adapter holds the caller's objects.
     */
    public void update(){
        this.adapter.notifyDataSetChanged();
    }

    /**
     * setActions must have been called first; with no list set, the loop fails on a null list. It
     * clears selected on every action and then redraws.
     */
    public void reset(){
        for(RepostSettingsAction action:adapter.getActions()){
            action.setSelected(false);
        }
        update();
    }

}
