/*
 * Text field that draws its own text over a rounded background: createPath splits the text into
 * lines, sizes and aligns one rectangle per line, traces their joint outline into a single path
 * and stores each line's origin, and onDraw paints that path for the FILLED and TRANSPARENT styles
 * and then the lines. Text, size and alignment changes all rebuild the path. Colour and fill style
 * share state: setColor derives both paint colours from the current style, so each style change
 * goes back through it.
 */
package com.elvaren.view.editimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.elvaren.view.TypefaceStorage;

import java.util.ArrayList;
import java.util.List;

public class EditEditText extends EditText {

    /**
     * One rectangle per line, in coordinates before the centring shift; each createPath call
     * rebuilds it and walks it twice to trace the outline.
     */
    private List<RectF> rects = new ArrayList<>();
    private Path path = new Path();
    private float bgHeight;
    private Paint pathPaint;
    private float bgPadding;
    private float dim;
    private float rad;
    /**
     * Line origins as x,y pairs, line i at texts[2i] and texts[2i+1], already shifted to the view
     * centre.
     */
    private float[] texts;
    private String[] lines;
    private float maxWidth;

    private TextImageLayer.Align align = TextImageLayer.Align.CENTER;
    private int color = Color.BLACK;
    private TextImageLayer.Style style = TextImageLayer.Style.SIMPLE;

    public EditEditText(Context context) {
        super(context);
        init();
    }

    public EditEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTypeface(TypefaceStorage.getCustomTypeface(getContext(), "RobotoBlack.ttf"));

        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pathPaint.setColor(Color.RED);
    }

    public void setupWithTextLayer(TextImageLayer textImageLayer) {
        // setText rebuilds the path at once; setAlign rebuilds it again with the layer's align.
        setText(textImageLayer.getText());
        setAlign(textImageLayer.getAlign());
        // The style is assigned directly because setColor on the next line applies the paints for
        // it anyway.
        style = textImageLayer.getFillStyle();
        setColor(textImageLayer.getColor());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }

    public void setColor(int color) {

        this.color = color;
        // Example with red: SIMPLE gives red text and no background; FILLED gives white text on a
        // red path, or black text when the colour is white; TRANSPARENT gives white text on red at
        // alpha 100 of 255.
        switch (style) {
            case SIMPLE:
                getPaint().setColor(color);
                break;
            case FILLED:
                if (color == Color.WHITE)
                    getPaint().setColor(Color.BLACK);
                else
                    getPaint().setColor(Color.WHITE);
                pathPaint.setColor(color);
                break;
            case TRANSPARENT:
                getPaint().setColor(Color.WHITE);
                pathPaint.setColor(Color.argb(100, Color.red(color),
                        Color.green(color),
                        Color.blue(color)));
                break;
        }

        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setAlign(TextImageLayer.Align align) {
        this.align = align;
        createPath(getText().toString());
        invalidate();
    }

    public TextImageLayer.Align getAlign() {
        return align;
    }

    /**
     * Cycles CENTER, LEFT, RIGHT and back, rebuilds the path for the new edges and returns the
     * alignment now in use.
     */
    public TextImageLayer.Align setNextAlign() {

        if (align == TextImageLayer.Align.CENTER)
            align = TextImageLayer.Align.LEFT;
        else if (align == TextImageLayer.Align.LEFT)
            align = TextImageLayer.Align.RIGHT;
        else if (align == TextImageLayer.Align.RIGHT)
            align = TextImageLayer.Align.CENTER;

        createPath(getText().toString());
        invalidate();

        return align;
    }

    public void setFillStyle(TextImageLayer.Style style) {
        this.style = style;
        setColor(color);
    }

    public TextImageLayer.Style getFillStyle() {
        return style;
    }

    /**
     * Cycles SIMPLE, FILLED, TRANSPARENT and back; setColor then reapplies the paints for the new
     * style.
     */
    public TextImageLayer.Style setNextFillStyle() {

        if (style == TextImageLayer.Style.SIMPLE)
            style = TextImageLayer.Style.FILLED;
        else if (style == TextImageLayer.Style.FILLED)
            style = TextImageLayer.Style.TRANSPARENT;
        else if (style == TextImageLayer.Style.TRANSPARENT)
            style = TextImageLayer.Style.SIMPLE;

        setColor(color);

        return style;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Empty text falls back to the default drawing; lines and texts are only valid once
        // createPath has run on non-empty text.
        if (TextUtils.isEmpty(getText().toString())) {
            super.onDraw(canvas);
            return;
        }

        // Non-empty text skips the base onDraw, so only this path (left out for SIMPLE) and the
        // lines placed by createPath appear.
        if (style != TextImageLayer.Style.SIMPLE)
            canvas.drawPath(path, pathPaint);

        for (int i = 0, j = 0; i < lines.length; i++, j += 2) {
            canvas.drawText(lines[i], texts[j], texts[j + 1], getPaint());
        }

    }

    public void createPath(String text) {

        // Empty text leaves the previous lines, rectangles and path as they were; onDraw does not
        // read them in that case.
        if (TextUtils.isEmpty(text))
            return;

        Paint paint = getPaint();

        bgHeight = paint.descent() - paint.ascent();
        bgPadding = paint.descent();
        dim = bgPadding * 2;
        rad = dim / 2;

        lines = text.split("\\n");
        texts = new float[lines.length * 2];
        rects.clear();
        path.reset();

        maxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            float w = paint.measureText(lines[i]);
            // Rectangles are stacked one line height apart, starting at x 0, each as wide as the
            // text plus padding on both sides.
            RectF rect = new RectF(0,
                    bgHeight * i,
                    w + bgPadding * 2,
                    bgHeight * i + bgHeight);
            rects.add(rect);

            if (rect.width() > maxWidth)
                maxWidth = rect.width();
        }

        float minimum;
        // Side-aligned lines snap when their widths differ by under one corner diameter, centred
        // lines by under two.
        if (align == TextImageLayer.Align.LEFT || align == TextImageLayer.Align.RIGHT)
            minimum = dim;
        else
            minimum = dim * 2;

        // Lines of nearly equal width are snapped to the same width
        for (int i = 1; i < rects.size(); i++) {
            if (i >= rects.size())
                break;

            // Example, centred with dim 20 so minimum 40: a line of width 112 under one of 100
            // becomes 140 wide, one of 90 becomes 100; each step compares with the already
            // adjusted previous line, so snapping can cascade.
            if ((Math.abs(rects.get(i).width() - rects.get(i - 1).width())) < minimum) {
                if ((rects.get(i).width() - rects.get(i - 1).width()) > 0) {
                    rects.get(i).left = rects.get(i - 1).left;
                    rects.get(i).right = rects.get(i - 1).right + minimum;
                    if (rects.get(i).width() > maxWidth)
                        maxWidth = rects.get(i).width();
                } else {
                    rects.get(i).left = rects.get(i - 1).left;
                    rects.get(i).right = rects.get(i - 1).right;
                }
            }
        }

        for (int i = 0, j = 0; i < rects.size(); i++) {

            // Narrower lines shift right: centred by half the spare width, right-aligned by all of
            // it. Example, maxWidth 140 and width 100: offset 20 centred, 40 right-aligned.
            if (rects.get(i).width() < maxWidth) {
                float off = 0;
                if (align == TextImageLayer.Align.CENTER)
                    off = (maxWidth - rects.get(i).width()) / 2;
                else if (align == TextImageLayer.Align.RIGHT)
                    off = (maxWidth - rects.get(i).width());

                rects.get(i).offset(off, 0);
            }

            RectF rectF = new RectF(rects.get(i));
            // The text is centred inside its rectangle, which after snapping can be wider than the
            // text; with rectangle width 140 and text width 80 the text starts 30 in.
            rectF.right = paint.measureText(lines[i]);
            rectF.bottom = (paint.descent() - paint.ascent());

            rectF.left = rectF.left + (rects.get(i).width() - rectF.right) / 2;
            rectF.top = rectF.top + (rects.get(i).height() - rectF.bottom) / 2;

            texts[j] = rectF.left;
            // ascent is negative, so subtracting it moves from the rectangle top down to the
            // baseline drawText expects.
            texts[j + 1] = rectF.top - paint.ascent();
            j += 2;
        }

        // Right edge, top to bottom
        for (int i = 0; i < rects.size(); i++) {
            RectF current = rects.get(i);
            RectF next = null;
            if (i + 1 < rects.size())
                next = rects.get(i + 1);

            if (i == 0)
                path.moveTo(current.right, current.top + rad);

            path.lineTo(current.right, current.bottom - rad);

            // A wider next line needs an outward step: the arc turns out from the current edge,
            // runs along the next line's top and turns down its edge. Right alignment puts every
            // right edge at maxWidth, so it always goes straight.
            if (next != null && next.width() > current.width() && align != TextImageLayer.Align.RIGHT) {
                RectF rectR = new RectF(current.right, current.bottom - dim, current.right + dim, current.bottom);
                RectF rectBR = new RectF(next.right - dim, next.top, next.right, next.top + dim);

                path.arcTo(rectR, -180, -90, false);
                path.lineTo(next.right - rad, next.top);
                path.arcTo(rectBR, -90, 90, false);
            } else if (next != null && next.width() < current.width() && align != TextImageLayer.Align.RIGHT) {
                // A narrower next line steps inward: round the current bottom-right corner, run
                // left along the next top, then curve down into its edge.
                RectF rectBR = new RectF(current.right - dim, current.bottom - dim, current.right, current.bottom);
                RectF rectAR = new RectF(next.right, next.top, next.right + dim, next.top + dim);

                path.arcTo(rectBR, 0, 90, false);
                path.lineTo(next.right + rad, next.top);
                path.arcTo(rectAR, -90, -90, false);
            } else if (next != null && (next.width() == current.width() || align == TextImageLayer.Align.RIGHT)) {

                path.lineTo(next.right, next.top + rad);
            } else {
                // The last line rounds its bottom-right corner, crosses the bottom and rounds the
                // bottom-left, handing over to the left-edge loop.
                RectF rectBR = new RectF(current.right - dim, current.bottom - dim, current.right, current.bottom);
                RectF rectBL = new RectF(current.left, current.bottom - dim, current.left + dim, current.bottom);

                path.arcTo(rectBR, 0, 90, false);
                path.lineTo(current.left + rad, current.bottom);
                path.arcTo(rectBL, 90, 90, false);
            }
        }

        // Left edge, bottom to top
        for (int i = rects.size() - 1; i >= 0; i--) {
            RectF current = rects.get(i);

            RectF prev = null;
            if (i - 1 >= 0)
                prev = rects.get(i - 1);

            path.lineTo(current.left, current.top + rad);

            // Mirror of the right edge going up; left alignment keeps every left edge at 0, so it
            // always goes straight.
            if (prev != null && prev.width() > current.width() && align != TextImageLayer.Align.LEFT) {
                RectF rectTL = new RectF(current.left - dim, current.top, current.left, current.top + dim);
                RectF rectBL = new RectF(prev.left, prev.bottom - dim, prev.left + dim, prev.bottom);

                path.arcTo(rectTL, 0, -90, false);
                path.lineTo(prev.left + rad, prev.bottom);
                path.arcTo(rectBL, 90, 90, false);
            } else if (prev != null && prev.width() < current.width() && align != TextImageLayer.Align.LEFT) {
                RectF rectTL = new RectF(current.left, current.top, current.left + dim, current.top + dim);
                RectF rectBR = new RectF(prev.left - dim, prev.bottom - dim, prev.left, prev.bottom);

                path.arcTo(rectTL, -180, 90, false);
                path.lineTo(prev.left - rad, prev.bottom);
                path.arcTo(rectBR, 90, -90, false);
            } else if (prev != null && (prev.width() == current.width() || align == TextImageLayer.Align.LEFT)) {

                path.lineTo(prev.left, prev.bottom - rad);
            } else {
                RectF rectTL = new RectF(current.left, current.top, current.left + dim, current.top + dim);
                RectF rectTR = new RectF(current.right - dim, current.top, current.right, current.top + dim);

                path.arcTo(rectTL, -180, 90, false);
                path.lineTo(current.right - rad, current.top);
                path.arcTo(rectTR, -90, 90, false);
            }
        }

        path.close();

        // Center the background and text in the view
        Matrix matrix = new Matrix();
        matrix.postTranslate((getWidth() / 2.0f) - (maxWidth / 2), (getHeight() / 2.0f) - (((lines.length * bgHeight) / 2)));
        path.transform(matrix);
        matrix.mapPoints(texts, texts);

    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The base constructor sets the text before this class's fields exist; onSizeChanged
        // builds that text's path later.
        if (rects != null)
            createPath(text.toString());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The centring offset depends on the view size, so each resize rebuilds the path.
        createPath(getText().toString());
        invalidate();
    }
}
