/*
 * Compound button that inflates share_button into itself and splits taps between two halves:
 * layoutLeft forwards to the repost-now listener and layoutRight to the repost-later listener,
 * each only when one is set. Every constructor funnels into init, which wires both halves, reads
 * the optional shareButtonSize attribute and only then calls setup, so size is known before setup
 * decides on the label. Taps on the container itself are not used; callers register through the
 * two repost setters.
 */
package com.elvaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.R;

public class ShareButton extends LinearLayout {


    private TextView text;
    private int size;
    private View layoutLeft;
    private View layoutRight;


    private OnClickListener repostNowClickListener;
    private OnClickListener repostLaterClickListener;

    public ShareButton(Context context) {
        super(context);
        // With no attributes the varargs array is empty, so size keeps its default 0 and setup
        // hides the label.
        init();
    }

    public ShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ShareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet... attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.share_button, this, true);
        text = findViewById(R.id.text);

        layoutLeft = findViewById(R.id.layoutLeft);
        layoutLeft.setOnClickListener(v -> {
            if (repostNowClickListener != null) repostNowClickListener.onClick(v);
        });
        layoutRight = findViewById(R.id.layoutRight);
        // The right half starts hidden and no method in this class makes it visible again.
        layoutRight.setVisibility(GONE);
        layoutRight.setOnClickListener(v -> {
            if (repostLaterClickListener != null) repostLaterClickListener.onClick(v);
        });

        if (attrs.length > 0) {
            obtainAttributes(attrs[0]);
        }

        setup();
    }


    private void obtainAttributes(AttributeSet attrs) {

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ShareButton);
        // A layout that declares no shareButtonSize gets 1 here, so the label stays visible; only
        // an explicit 0 hides it.
        size = a.getInt(R.styleable.ShareButton_shareButtonSize, 1);
        a.recycle();
    }


    private void setup() {
        if (size == 0) {
            text.setVisibility(GONE);
        }
    }


    @Override
    public void setEnabled(boolean enabled) {
        layoutLeft.setEnabled(enabled);
        layoutRight.setEnabled(enabled);
    }

    // Clicks are routed to the repost listeners instead
    @Override
    public void setOnClickListener(OnClickListener l) {
    }

    public void setRepostNowClickListener(OnClickListener listener) {
        repostNowClickListener = listener;
    }

    public void setRepostLaterClickListener(OnClickListener listener) {
        repostLaterClickListener = listener;
    }
}
