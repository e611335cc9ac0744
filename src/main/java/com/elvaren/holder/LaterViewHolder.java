/*
 * Holds the list, count label and loader views of one RecyclerView row, looked up once when the
 * holder is built.
 */
package com.elvaren.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

public class LaterViewHolder extends RecyclerView.ViewHolder {
    public RecyclerView recyclerView;
    public TextView repostLaterCount;
    public View loader;

    /**
     * findViewById returns null for an id missing from itemView's layout, so any of these fields
     * may be null.
     */
    public LaterViewHolder(View itemView) {
        super(itemView);

        recyclerView = itemView.findViewById(R.id.laterList);
        repostLaterCount = itemView.findViewById(R.id.repostLaterCount);
        loader = itemView.findViewById(R.id.loader);
    }

    /**
     * Static factory with the same effect as the constructor, giving a new holder on each call.
     */
    public static LaterViewHolder newInstance(View itemView){
        return new LaterViewHolder(itemView);
    }

}
