/*
 * RecyclerView adapter that shows a list of Emoji as single cells, each displaying icons[0]. A tap
 * reports the emoji with version 0 to the SelectedListener; for emojis with skin tones an
 * indicator is shown and a long press opens a popup under the cell whose five entries report
 * versions 1 to 5 and then close it. The listener is optional and may be set after construction,
 * since every handler reads the field at click time.
 */
package com.elvaren.view.editimageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference, not copied, so changes to it show only after the adapter is
     * notified.
     */
    private List<Emoji> emojiList;
    private SelectedListener listener;
    private Context context;

    public EmojiAdapter(Context context, List<Emoji> emojiList) {
        this.emojiList = emojiList;
        this.context = context;
    }

    /**
     * Returns the adapter so the call can be chained after the constructor.
     */
    public EmojiAdapter setSelectedListener(SelectedListener listener) {
        this.listener = listener;

        return this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return EmojiViewHolder.newInstance(LayoutInflater.from(parent.getContext()).inflate(R.layout.emoji_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast relies on every holder coming from EmojiViewHolder.newInstance in
        // onCreateViewHolder, the only view type here.
        final EmojiViewHolder emojiViewHolder = (EmojiViewHolder) holder;

        final Emoji emoji = emojiList.get(position);

        emojiViewHolder.emoji.setText(emoji.icons[0]);
        // A new listener is set on every bind, so a recycled holder never reports the emoji it
        // showed before.
        emojiViewHolder.emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelected(emoji, 0);
                }
            }
        });

        if (emoji.hasSkinTone) {
            emojiViewHolder.more.setVisibility(View.VISIBLE);

            // Long press shows a popup with the skin tone variants
            emojiViewHolder.emoji.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A fresh popup is built on each long press; its entry listeners capture this
                    // popup so they can dismiss it.
                    final PopupWindow popup = new PopupWindow(context, null, 0);

                    View popupView = LayoutInflater.from(context).inflate(R.layout.emoji_popup, null);


                    // Entries e1 to e5 map to icons 1 to 5, and the index passed to onSelected is
                    // the same one, so the listener can read emoji.icons[version].
                    View e1 = popupView.findViewById(R.id.e1);
                    ((TextView) e1).setText(emoji.icons[1]);
                    e1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onSelected(emoji, 1);
                            }
                            // The popup closes even when no listener is set.
                            popup.dismiss();
                        }
                    });
                    View e2 = popupView.findViewById(R.id.e2);
                    ((TextView) e2).setText(emoji.icons[2]);
                    e2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onSelected(emoji, 2);
                            }
                            popup.dismiss();
                        }
                    });
                    View e3 = popupView.findViewById(R.id.e3);
                    ((TextView) e3).setText(emoji.icons[3]);
                    e3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onSelected(emoji, 3);
                            }
                            popup.dismiss();
                        }
                    });
                    View e4 = popupView.findViewById(R.id.e4);
                    ((TextView) e4).setText(emoji.icons[4]);
                    e4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onSelected(emoji, 4);
                            }
                            popup.dismiss();
                        }
                    });
                    View e5 = popupView.findViewById(R.id.e5);
                    ((TextView) e5).setText(emoji.icons[5]);
                    e5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onSelected(emoji, 5);
                            }
                            popup.dismiss();
                        }
                    });


                    // Focusable so the popup takes focus while shown; WRAP_CONTENT sizes it to the
                    // inflated row.
                    popup.setFocusable(true);
                    popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setContentView(popupView);
                    // Anchors the popup below the long-pressed cell.
                    popup.showAsDropDown(emojiViewHolder.emoji);

                    // true consumes the long press, so lifting the finger does not also click
                    // the base emoji.
                    return true;
                }
            });
        } else {
            emojiViewHolder.more.setVisibility(View.GONE);
            // Clearing the long-press listener stops a holder recycled from a skin-tone emoji from
            // opening the old popup.
            emojiViewHolder.emoji.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return emojiList.size();
    }

    /**
     * Always the default type, so every row uses the one emoji_item layout.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public interface SelectedListener {
        /**
         * version is the index into emoji.icons: 0 for a plain tap, 1 to 5 for a popup variant.
         */
        void onSelected(Emoji emoji, int version);
    }

}
