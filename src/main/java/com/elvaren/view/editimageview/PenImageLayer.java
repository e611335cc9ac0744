/*
 * Draws one freehand stroke as a Path with a styled Paint. Instances come from the static
 * factories, which set up the path and paint for the simple, shiny or marker style. The path is
 * exposed through getPath for the caller to extend, and draw strokes it. onCrop and onWide rescale
 * the path, stroke width and glow around a focus point. contains always returns false, and the
 * layer keeps no undo history.
 */
package com.elvaren.view.editimageview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class PenImageLayer extends EditImageLayer {
    private static final int DEFAULT_COLOR = Color.WHITE;

    public static final float DEFAULT_SIZE = 30f;

    public static final float MIN_PEN_SIZE = 10f;
    public static final float MAX_PEN_SIZE = 50f;

    public static final float MARKER_INC = 2f;

    private PenType penType;

    /**
     * Requested color, where null means white; kept so the shiny glow can be rebuilt after
     * rescaling.
     */
    private Integer color;

    /**
     * Glow radius; it is scaled for every pen type but applied to the paint only for shiny pens.
     */
    private float shadowSize;

    private Path mPath;
    private Paint mPaint;

    @Override
    public EditImageLayerType getLayerType() {
        return EditImageLayerType.PEN;
    }

    @Override
    public boolean contains(float x, float y)
    {
        /* The pen images do not support selecting */
        return false;
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public PenImageLayer save()
    {
        return this;
    }

    @Override
    public void onCrop(float scaleFactor, float focusX, float focusY, float heightChange)
    {
        // Stroke width and glow scale with the path so the line keeps its look relative to the
        // image.
        mPaint.setStrokeWidth(mPaint.getStrokeWidth() * scaleFactor);
        shadowSize = shadowSize * scaleFactor;

        if(penType == PenType.SHINY)
        {
            int c = color != null ? color : DEFAULT_COLOR;
            mPaint.setShadowLayer(shadowSize, 0, 0, c);
        }

        Matrix matrix = new Matrix();
        // Scales about the focus first, then shifts by heightChange in scaled space: with focus y
        // 0, factor 2 and heightChange 50, a point at y 100 moves to 250.
        matrix.setScale(scaleFactor, scaleFactor, focusX, focusY);
        matrix.postTranslate(0, heightChange);

        mPath.transform(matrix);
    }

    @Override
    public void onWide(float scaleFactor, float focusX, float focusY, float heightChange)
    {
        mPaint.setStrokeWidth(mPaint.getStrokeWidth() * scaleFactor);
        shadowSize = shadowSize * scaleFactor;

        if(penType == PenType.SHINY)
        {
            int c = color != null ? color : DEFAULT_COLOR;
            mPaint.setShadowLayer(shadowSize, 0, 0, c);
        }

        Matrix matrix = new Matrix();
        matrix.setScale(scaleFactor, scaleFactor, focusX, focusY);
        // preTranslate applies the shift before scaling, so the shift is scaled too: with factor
        // 0.5 and heightChange -50, y 250 maps back to 100, which undoes the onCrop example when
        // given the reciprocal factor and the negated change.
        matrix.preTranslate(0f, heightChange);

        mPath.transform(matrix);
    }

    @Override
    public boolean canUndo()
    {
        return false;
    }

    @Override
    public void undo()
    {
        /* Not implemented */
    }

    public Path getPath() {
        return mPath;
    }

    public static PenImageLayer newSimplePen(Integer color, Float size) {
        PenImageLayer layer = new PenImageLayer();
        layer.penType = PenType.SIMPLE;
        layer.color = color;

        layer.mPath = new Path();
        layer.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        layer.mPaint.setColor(color != null ? color : Color.WHITE);
        layer.mPaint.setStyle(Paint.Style.STROKE);
        layer.mPaint.setStrokeJoin(Paint.Join.ROUND);
        layer.mPaint.setStrokeCap(Paint.Cap.ROUND);
        layer.mPaint.setStrokeWidth(size != null ? size : DEFAULT_SIZE);

        return layer;
    }

    public static PenImageLayer newShinyPen(Integer color, Float size) {
        PenImageLayer layer = new PenImageLayer();
        layer.penType = PenType.SHINY;
        layer.color = color;

        layer.mPath = new Path();
        layer.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // The stroke itself is white; the requested color only tints the glow.
        layer.mPaint.setColor(Color.WHITE);

        // Works out to the size itself: 30 gives ((30 - 10) / 40) * 40 + 10 = 30, so the glow
        // radius equals the stroke width.
        layer.shadowSize = (((size != null ? size : DEFAULT_SIZE) - MIN_PEN_SIZE) / (40f)) * 40f + 10f;

        layer.mPaint.setShadowLayer(layer.shadowSize, 0, 0, color != null ? color : Color.WHITE);

        layer.mPaint.setStyle(Paint.Style.STROKE);
        layer.mPaint.setStrokeJoin(Paint.Join.ROUND);
        layer.mPaint.setStrokeCap(Paint.Cap.ROUND);
        layer.mPaint.setStrokeWidth(size != null ? size : DEFAULT_SIZE);

        return layer;
    }

    public static PenImageLayer newMarkerPen(Integer color, Float size) {
        PenImageLayer layer = new PenImageLayer();
        layer.penType = PenType.MARKER;
        layer.color = color;

        layer.mPath = new Path();
        layer.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        layer.mPaint.setColor(color != null ? color : Color.WHITE);
        // Alpha is set after setColor because setColor replaces the alpha with the color's own.
        layer.mPaint.setAlpha(160);
        layer.mPaint.setStyle(Paint.Style.STROKE);
        layer.mPaint.setStrokeJoin(Paint.Join.MITER);
        layer.mPaint.setStrokeCap(Paint.Cap.SQUARE);
        // Marker strokes are twice the requested size, so a null size gives 60.
        layer.mPaint.setStrokeWidth(size != null ? (size * MARKER_INC) : DEFAULT_SIZE * MARKER_INC);

        return layer;
    }

    public static PenImageLayer forType(PenType type, Integer color, Float size)
    {
        // A null type makes the enum switch throw NullPointerException; any constant without its
        // own case falls back to the simple pen.
        switch(type)
        {
            case SIMPLE:
                return newSimplePen(color, size);

            case SHINY:
                return newShinyPen(color, size);

            case MARKER:
                return newMarkerPen(color, size);

            default:
                return newSimplePen(color, size);

        }
    }
}
