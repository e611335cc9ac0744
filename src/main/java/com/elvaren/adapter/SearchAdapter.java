/*
 * Shows past search queries in a list whose position 0 is always a header row, followed either by
 * one row per history entry or, when the history is empty and an empty flag is set, by a single
 * empty-message row. initHistory is for the first load and setHistory for later results; both
 * replace the whole list and redraw every row. getItemCount and getItemViewType must agree on this
 * layout, and onBindViewHolder maps row positions 1..n to history indexes 0..n-1. Tapping an entry
 * hands its query text to the registered OnQueryListener.
 */
package com.elvaren.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;
import com.elvaren.database.SearchHistory;
import com.elvaren.util.ImageUtils;
import com.elvaren.view.AvatarView;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types returned by getItemViewType and switched on when creating and binding holders.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_EMPTY_HEADER = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Holds the adapter's own copy of the entries; setHistory replaces its contents in one step.
     */
    List<SearchHistory> history = new ArrayList<>();
    /**
     * Each flag becomes true when an empty list arrives, and nothing in this class sets either
     * back to false. So once set, every later empty history still reserves an empty-message row.
     */
    private boolean isInitEmpty = false, isQueryEmpty = false;
    private OnQueryListener listener;

    public void setOnQueryListener(OnQueryListener listener){
        this.listener = listener;
    }

    /**
     * An empty first list sets both flags, because setHistory checks the size again. A null list
     * throws NullPointerException at size().
     */
    public void initHistory(List<SearchHistory> history){
        if(history.size() == 0){
            isInitEmpty = true;
        }
        setHistory(history);
    }

    /**
     * The entries are copied into this adapter's list, so later changes to the caller's list do
     * not change the rows until the next call.
     */
    public void setHistory(List<SearchHistory> history){
        if(history.size() == 0){
            isQueryEmpty = true;
        }
        this.history.clear();
        this.history.addAll(history);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the three types from getItemViewType reach this switch; any other value yields
        // null.
        switch (viewType) {
            case TYPE_HEADER:{
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_header_view_holder, parent, false);
                return new HistoryViewHolder(v);
            }
            case TYPE_EMPTY_HEADER: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_empty_view_holder, parent, false);
                return new HistoryEmptyViewHolder(v);
            }
            case TYPE_ITEM:{
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_view_holder, parent, false);
                return new HistoryViewHolder(v);
            }
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int itemViewType = holder.getItemViewType();

        switch (itemViewType) {
            case TYPE_HEADER:{
                // The header row has nothing to bind.
                break;
            }
            case TYPE_EMPTY_HEADER:{
                HistoryEmptyViewHolder emptyHolder = (HistoryEmptyViewHolder) holder;
                emptyHolder.setUp(isInitEmpty);
                break;
            }
            case TYPE_ITEM:{
                // With 3 entries, positions 1, 2 and 3 read history indexes 0, 1 and 2.
                int itemPosition = position - 1; // skip header
                SearchHistory historyData = history.get(itemPosition);
                HistoryViewHolder historyHolder = (HistoryViewHolder) holder;
                historyHolder.setUp(historyData);
                break;
            }
            default:
                break;
        }
    }

    /**
     * With 3 entries the count is 4. With no entries it is 1 if neither flag is set, otherwise 2,
     * where position 1 becomes the empty-message row.
     */
    @Override
    public int getItemCount() {
        // if has history or 'empty' error
        if(history.size() > 0)
            return 1 + history.size();  //  1 - header
        else if(!isInitEmpty && !isQueryEmpty)
            return 1; // header
        else
            return 2; // 1 - header + 1 - empty message
    }

    @Override
    public int getItemViewType(final int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else if(position == 1 && history.size() == 0) { // if empty
            return TYPE_EMPTY_HEADER;
        }
        return TYPE_ITEM;
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder{

        TextView query;
        AvatarView avatar;
        View click;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            query = (TextView) itemView.findViewById(R.id.query);
            avatar = (AvatarView) itemView.findViewById(R.id.avatar);
            click = itemView.findViewById(R.id.click);
        }

        /**
         * Runs on every bind. The click listener is replaced each time so that a recycled row
         * reports the query of the entry it now shows.
         */
        public void setUp(final SearchHistory history){
            query.setText(history.searchQuery);
            ImageUtils.loadAvatar(avatar, history.avatar);

            click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after binding still receives
                    // the query.
                    if(listener != null)
                        listener.onQuery(history.searchQuery);
                }
            });
        }
    }

    public class HistoryEmptyViewHolder extends RecyclerView.ViewHolder{

        TextView message;

        public HistoryEmptyViewHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.message);
        }

        public void setUp(boolean isInitEmpty){

        }
    }

    public class HistoryHeaderViewHolder extends RecyclerView.ViewHolder{

        public HistoryHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the query text of a tapped history entry.
     */
    public interface OnQueryListener{
        public void onQuery(String text);
    }
}
