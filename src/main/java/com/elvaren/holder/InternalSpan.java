/*
 * Clickable text span that draws its text in a given colour without underline and, on tap, sends
 * that text to a listener as a user or as a tag, based on the markers it contains.
 */
package com.elvaren.holder;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class InternalSpan extends ClickableSpan {

    private SpanListener listener;
    private String clickedText;
    private int color;

    public interface SpanListener {
        void onUser(String user);
        void onTag(String tag);
    }

    public InternalSpan(String clickedText, int color, SpanListener listener) {
        super();
        this.clickedText = clickedText;
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void onClick(View textView) {
        // "@" is tested first, so text holding both markers goes to onUser; text with neither
        // marker does nothing.
        if (clickedText.contains("@")) {
            listener.onUser(clickedText);
        } else if (clickedText.contains("#")) {
            listener.onTag(clickedText);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The parent applies the standard link look first, and the two calls below then override
        // its underline and colour.
        super.updateDrawState(ds);
        ds.setUnderlineText(false); // set to false to remove underline
        ds.setColor(color);
    }
}
