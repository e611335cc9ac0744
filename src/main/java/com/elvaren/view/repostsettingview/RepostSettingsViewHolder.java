package com.elvaren.view.repostsettingview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

/**
 * One row of repost_setting_item: the action's icon and name, and the button whose selected state
 * shows a toggle.
 */
public class RepostSettingsViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView text;
    public View button;

    private RepostSettingsViewHolder(View itemView) {
        super(itemView);
    }

    public static RepostSettingsViewHolder newInstance(View view) {
        RepostSettingsViewHolder holder = new RepostSettingsViewHolder(view);
        holder.icon = view.findViewById(R.id.icon);
        holder.text = view.findViewById(R.id.text);
        holder.button = view.findViewById(R.id.button);
        return holder;
    }
}
