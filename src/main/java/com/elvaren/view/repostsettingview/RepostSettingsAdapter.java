/*
 * Binds a list of RepostSettingsAction items to rows, showing each row's icon, label and selected
 * state. Each button's click is routed to that action's own callback. The list is stored by
 * reference and is not copied, so callers must notify after changing it.
 */
package com.elvaren.view.repostsettingview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

import java.util.List;

public class RepostSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<RepostSettingsAction> actions;

    public RepostSettingsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the list without notifying; RepostSettingsView.setActions calls notifyDataSetChanged
     * right after.
     */
    public void setActions(final List<RepostSettingsAction> actions){
        this.actions = actions;

    }

    public List<RepostSettingsAction> getActions(){
        return actions;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return RepostSettingsViewHolder.newInstance(LayoutInflater.from(context).inflate(R.layout.repost_setting_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        RepostSettingsViewHolder repostSettingsViewHolder = (RepostSettingsViewHolder)holder;
        final RepostSettingsAction action = actions.get(position);

        // Both branches set visibility, so a recycled row that showed an icon before does not keep
        // it.
        if(action.getIconId()!=null) {
            repostSettingsViewHolder.icon.setImageResource(action.getIconId());
            repostSettingsViewHolder.icon.setVisibility(View.VISIBLE);
        } else {
            repostSettingsViewHolder.icon.setVisibility(View.GONE);
        }

        repostSettingsViewHolder.text.setText(action.getName());

        // Non-toggle actions are always drawn unselected, which also clears any state left on a
        // recycled row.
        if(action.getIsToggle()){
            repostSettingsViewHolder.button.setSelected(action.getSelected());
        } else {
            repostSettingsViewHolder.button.setSelected(false);
        }

        // The listener is replaced on every bind and captures the action for this position, so
        // each action must have a callback set before its button is clicked.
        repostSettingsViewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.getCallback().onAction(action);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list, meaning setActions has not been called, shows as an empty list.
        return actions==null?0:actions.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }
}
