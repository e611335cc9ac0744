/*
 * Renders editable, possibly multi-line text as an image-editor layer, with an optional rounded
 * background shape that hugs each line. createPath splits the text into lines, measures one
 * rectangle per line, snaps near-equal widths together, shifts them by alignment, stores each
 * line's baseline start and traces one outline around all rectangles; setText, setAlign, onCrop,
 * onWide and undo all rebuild it. draw and contains then place that local geometry with the same
 * translate and scale steps around the block's center, plus rotation. Two stacks keep separate
 * histories: save and undo snapshot position, rotation, scale and text, while onCrop and onWide
 * push and pop the crop scale and position.
 */
package com.elvaren.view.editimageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TextImageLayer extends EditImageLayer {
    public enum Align {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum Style {
        FILLED,
        TRANSPARENT,
        SIMPLE
    }

    /**
     * Widest line rectangle after merging, padding included; draw and contains use it to center
     * the block on the position.
     */
    float maxWidth;

    /**
     * Height of one line box, descent minus ascent at the crop-scaled size; lines are stacked at
     * multiples of it.
     */
    private float bgHeight;
    /**
     * Horizontal padding on each side of a line, equal to the descent.
     */
    private float bgPadding;

    /**
     * Diameter of the corner arcs, twice the descent, and also the base width threshold for
     * merging lines; with a descent of 25, dim is 50 and rad is 25.
     */
    private float dim;
    private float rad;

    /**
     * Baseline start of each line as x,y pairs in local, unscaled coordinates: index 2i is x and
     * 2i+1 is y for line i.
     */
    private float[] texts;
    private String[] lines;

    /**
     * Text size before baseScale and scaleFactor multiply it.
     */
    private static float DEFAULT_SIZE = 100.0f;
    /**
     * Snapshots pushed by save and popped by undo.
     */
    private Stack<TextState> history = new Stack<>();

    private float positionX = 0.0f;
    private float positionY = 0.0f;
    private float rotation = 0.0f;
    /**
     * Gesture scale, kept between 0.5 and 3 by setScaleFactor and applied in draw through the
     * matrix.
     */
    private float scaleFactor = 1.0f;

    private String text = "";

    /**
     * Scale accumulated by onCrop; createPath measures all geometry at this scale.
     */
    private float baseScale = 1.0f;
    private float baseFocusX = 0.0f;
    private float baseFocusY = 0.0f;
    private float baseTranslationY = 0.0f;
    private Bitmap bitmap;

    private Matrix bitMatrix = new Matrix();
    private Matrix containerMatrix = new Matrix();

    private Align align = Align.CENTER;
    private Style style = Style.SIMPLE;

    /**
     * One rectangle per line in local coordinates, with the block's top-left at the origin.
     */
    private List<RectF> rects = new ArrayList<>();
    private Path path = new Path();

    private int color = Color.WHITE;

    /**
     * Crop snapshots, pushed by onCrop and popped by onWide.
     */
    private Stack<CropHistory> cropHistoryStack = new Stack<>();
    private RectF bounds = new RectF();
    private Paint textPaint;
    private Paint pathPaint;
    private Paint paint;

    public TextImageLayer(Typeface typeface,
                          String text,
                          int color,
                          Align align,
                          Style backgroundStyle) {
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.textPaint.setTypeface(typeface);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextSize(DEFAULT_SIZE);

        this.pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.pathPaint.setColor(Color.RED);

        this.text = text;
        this.align = align;

        // setColor runs while style still holds its default SIMPLE; setFillStyle then calls it
        // again with the real style, so the paints end up matching backgroundStyle.
        setColor(color);
        setFillStyle(backgroundStyle);
        // All geometry is taken from textPaint metrics, at the size createPath sets.
        createPath();
    }


    public void setText(String text) {
        this.text = text;
        createPath();
    }

    public String getText() {
        return text;
    }

    /**
     * The stored color is kept so setFillStyle can reapply it. FILLED paints the background in it
     * with black text on white and white text otherwise, TRANSPARENT tints the background at alpha
     * 100 under white text, and SIMPLE colors only the text, leaving pathPaint as it was.
     */
    public void setColor(int color) {
        this.color = color;
        switch (style) {
            case FILLED:
                if (color == Color.WHITE) {
                    textPaint.setColor(Color.BLACK);
                } else {
                    textPaint.setColor(Color.WHITE);
                }
                pathPaint.setColor(color);
                break;
            case TRANSPARENT:
                textPaint.setColor(Color.WHITE);
                pathPaint.setColor(Color.argb(100, Color.red(color), Color.green(color), Color.blue(color)));
                break;
            case SIMPLE:
                textPaint.setColor(color);
                break;
        }

    }

    public int getColor() {
        return color;
    }

    public void setAlign(Align align) {
        this.align = align;
        createPath();
    }

    public Align getAlign() {
        return align;
    }

    /**
     * Style changes only the paints, so the path is not rebuilt.
     */
    public void setFillStyle(Style style) {
        this.style = style;
        setColor(this.color);
    }

    public Style getFillStyle() {
        return style;
    }

    public void createPath() {
        // Geometry is built at the crop scale only, because draw applies scaleFactor through its
        // matrix. The size is set back to include scaleFactor at the end, so the glyphs match the
        // scaled outline.
        this.textPaint.setTextSize(DEFAULT_SIZE * baseScale);
        bgHeight = textPaint.descent() - textPaint.ascent();
        dim = (bgPadding = textPaint.descent()) * 2;
        rad = dim / 2;
        // split drops trailing empty strings, so a trailing line break adds no line; lines, rects
        // and the texts pairs always share the same count.
        lines = text.split("\\n");
        texts = new float[lines.length * 2];
        rects.clear();
        path.reset();

        maxWidth = 0;

        // 计算每一行文字的边框
        for (int i = 0; i < lines.length; i++) {
            float width = textPaint.measureText(lines[i]);
            RectF bgRect = new RectF(0, i * bgHeight, width + bgPadding * 2, i * bgHeight + bgHeight);
            rects.add(bgRect);
            if (bgRect.width() > maxWidth) maxWidth = bgRect.width();
        }

        // 相邻行宽度差小于该阈值时进行对齐连接
        float threshold;
        if (align == Align.LEFT || align == Align.RIGHT) threshold = dim;
        else threshold = dim * 2;

        // 宽度相近的相邻行对齐
        for (int i = 1; i < rects.size(); i++) {
            // Each line is compared with the previous one after that one may already have changed,
            // so a run of similar lines takes on one shared box. With dim 50 and CENTER (threshold
            // 100), widths 300 then 360 differ by 60, so the second becomes left 0, right 400;
            // widths 300 then 260 make the second a copy of the first.
            if (Math.abs(rects.get(i).width() - rects.get(i - 1).width()) < threshold) {
                if ((rects.get(i).width() - rects.get(i - 1).width()) > 0) { // 当比Rect大时,增加Rect
                    rects.get(i).left = rects.get(i - 1).left;
                    rects.get(i).right = rects.get(i - 1).right + threshold;
                    if (rects.get(i).width() > maxWidth) maxWidth = rects.get(i).width();
                } else { // 当比Rect小时,对齐
                    rects.get(i).left = rects.get(i - 1).left;
                    rects.get(i).right = rects.get(i - 1).right;
                }
            }
        }

        // 当比最大行短时移动rect使其靠中,居右对齐
        for (int i = 0, tc = 0; i < rects.size(); i++) {
            // Every left is still 0 here, so after this shift RIGHT lines all end at maxWidth and
            // LEFT lines all start at 0, which the outline loops rely on. Example: CENTER,
            // maxWidth 400, width 300 gives an offset of 50.
            if (rects.get(i).width() < maxWidth) {
                float xOffset;
                if (align == Align.CENTER) xOffset = (maxWidth - rects.get(i).width()) / 2;
                else if (align == Align.RIGHT) xOffset = maxWidth - rects.get(i).width();
                else xOffset = 0;
                rects.get(i).offset(xOffset, 0);
            }
            // 计算实际text的边框
            RectF textRect = new RectF(rects.get(i));
            // textRect.right and bottom serve here as the text's width and height, not
            // coordinates; the next two lines center the glyphs in the line box, and the vertical
            // term is zero because the box height equals the text height.
            textRect.right = textPaint.measureText(lines[i]);
            textRect.bottom = textPaint.descent() - textPaint.ascent();
            textRect.left += (rects.get(i).width() - textRect.right) / 2;
            textRect.top += (rects.get(i).height() - textRect.bottom) / 2;
            // throw text into the array and keep track of its count
            texts[tc++] = textRect.left;
            texts[tc++] = textRect.top - textPaint.ascent(); // ascent is negative
        }

        // 连接顶点
        for (int i = 0; i < rects.size(); i++) {
            RectF rect = rects.get(i);
            RectF nextRect = null;
            if (i + 1 < rects.size()) nextRect = rects.get(i + 1);
            // Starts just below the top-right arc; the second pass's final arc ends at this same
            // point before close.
            if (i == 0) path.moveTo(rect.right, rect.top + rad);
            path.lineTo(rect.right, rect.bottom - rad);

            if (nextRect != null && nextRect.width() > rect.width() && align != Align.RIGHT) {
                RectF br = new RectF(rect.right, rect.bottom - dim, rect.right + dim, rect.bottom);
                RectF tr = new RectF(nextRect.right - dim, nextRect.top, nextRect.right, nextRect.top + dim);
                path.arcTo(br, -180, -90, false);  // bottom-right;
                path.lineTo(nextRect.right - rad, nextRect.top); // next-top-right
                path.arcTo(tr, -90, 90, false);  // next-top-right

            } else if (nextRect != null && nextRect.width() < rect.width() && align != Align.RIGHT) {
                RectF br = new RectF(rect.right - dim, rect.bottom - dim, rect.right, rect.bottom);
                RectF tr = new RectF(nextRect.right, nextRect.top, nextRect.right + dim, nextRect.top + dim);
                path.arcTo(br, 0, 90, false);  // bottom-right
                path.lineTo(nextRect.right + rad, nextRect.top); // next-top-right
                path.arcTo(tr, -90, -90, false);  // next-top-right

            } else if (nextRect != null && (nextRect.width() == rect.width() || align == Align.RIGHT)) {
                // With RIGHT alignment every right edge sits at maxWidth, so any width change is
                // joined by a straight line.
                path.lineTo(nextRect.right, nextRect.top + rad);

            } else {
                RectF br = new RectF(rect.right - dim, rect.bottom - dim, rect.right, rect.bottom);
                RectF bl = new RectF(rect.left, rect.bottom - dim, rect.left + dim, rect.bottom);
                path.arcTo(br, 0, 90, false);  // bottom-right
                path.lineTo(rect.left + rad, rect.bottom); // bottom-left
                path.arcTo(bl, 90, 90, false);  // bottom-left
            }

        }

        // Climbs the left side from the last line to the first, mirroring the first pass; with
        // LEFT alignment all left edges are 0 and join straight, and the first line gets its
        // rounded top corners.
        for (int i = rects.size() - 1; i >= 0; i--) {
            RectF rect = rects.get(i);
            RectF nextRect = null;
            if (i - 1 >= 0) nextRect = rects.get(i - 1);
            path.lineTo(rect.left, rect.top + rad);
            if (nextRect != null && nextRect.width() > rect.width() && align != Align.LEFT) {
                RectF tr = new RectF(rect.left - dim, rect.top, rect.left, rect.top + dim);
                RectF bl = new RectF(nextRect.left, nextRect.bottom - dim, nextRect.left + dim, nextRect.bottom);
                path.arcTo(tr, 0, -90, false);  // top-right
                path.lineTo(nextRect.left + rad, nextRect.bottom); // next-bottom-left
                path.arcTo(bl, 90, 90, false); // next-bottom-left

            } else if (nextRect != null && nextRect.width() < rect.width() && align != Align.LEFT) {

                RectF tl = new RectF(rect.left, rect.top, rect.left + dim, rect.top + dim);
                RectF bl = new RectF(nextRect.left - dim, nextRect.bottom - dim, nextRect.left, nextRect.bottom);
                path.arcTo(tl, -180, 90, false); // top-left
                path.lineTo(nextRect.left - rad, nextRect.bottom); // next-bottom-left
                path.arcTo(bl, 90, -90, false); // next-bottom-left

            } else if (nextRect != null && (nextRect.width() == rect.width() || align == Align.LEFT)) {
                path.lineTo(nextRect.left, nextRect.bottom - rad);

            } else {
                RectF tl = new RectF(rect.left, rect.top, rect.left + dim, rect.top + dim);
                RectF tr = new RectF(rect.right - dim, rect.top, rect.right, rect.top + dim);
                path.arcTo(tl, -180, 90, false); // top-left
                path.lineTo(rect.right - rad, rect.top);  // top-right
                path.arcTo(tr, -90, 90, false);  // top-right

            }
        }
        path.close();
        this.textPaint.setTextSize(DEFAULT_SIZE * baseScale * this.scaleFactor);
    }

    public TextImageLayer setPosition(float x, float y) {
        this.positionX = x;
        this.positionY = y;
        return this;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    @Override
    public EditImageLayerType getLayerType() {
        return EditImageLayerType.TEXT;
    }

    public TextImageLayer setRotation(float rotation) {
        // Rotation accumulates the negated delta: calling with 10 twice leaves -20 degrees.
        this.rotation -= rotation;
        return this;
    }

    public float getRotation() {
        return rotation;
    }

    public TextImageLayer setScaleFactor(float scaleFactor) {
        // Factors multiply, then clamp: 2.5 then 1.5 gives 3.75, stored as 3. Text size is updated
        // here because draw scales positions through its matrix but glyph size only through the
        // paint.
        this.scaleFactor *= scaleFactor;
        this.scaleFactor = Math.max(0.5f, Math.min(this.scaleFactor, 3.0f));
        this.textPaint.setTextSize(DEFAULT_SIZE * this.scaleFactor * baseScale);

        return this;
    }

    @Override
    public boolean contains(float x, float y) {
        // Same translate and scale as draw but without rotation: instead of rotating the
        // rectangles, the touch point is rotated back by -rotation around the block center, so
        // plain rectangle tests suffice. Line rectangles are hit in every style, SIMPLE included.
        containerMatrix.reset();
        // Puts the block's center on the position: with maxWidth 400 and two lines of height 120,
        // the translation is (x-200, y-120), and the local center (200, 120) maps to (x, y).
        containerMatrix.postTranslate(positionX - maxWidth / 2,
                positionY - rects.size() * bgHeight / 2);
        containerMatrix.postTranslate(0, baseTranslationY);
        float points[] = {maxWidth / 2, rects.size() * bgHeight / 2};
        containerMatrix.mapPoints(points, points);
        containerMatrix.postScale(scaleFactor, scaleFactor, points[0], points[1]);

        Matrix tempMatrix = new Matrix();
        tempMatrix.postRotate(-rotation, points[0], points[1]);
        float pointsRotationProjection[] = {x, y};
        tempMatrix.mapPoints(pointsRotationProjection, pointsRotationProjection);

        for (int i = 0; i < rects.size(); i++) {
            RectF rectF = new RectF();
            containerMatrix.mapRect(rectF, rects.get(i));
            if (rectF.contains(pointsRotationProjection[0], pointsRotationProjection[1])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        bitMatrix.reset();
        bitMatrix.postTranslate(positionX - maxWidth / 2, positionY - rects.size() * bgHeight / 2);
        bitMatrix.postTranslate(0, baseTranslationY);
        float points[] = {maxWidth / 2, rects.size() * bgHeight / 2};
        // points becomes the block center on screen, the pivot for both scale and rotation.
        bitMatrix.mapPoints(points, points);
        bitMatrix.postScale(scaleFactor, scaleFactor, points[0], points[1]);
        bitMatrix.postRotate(rotation, points[0], points[1]);

        // SIMPLE draws no background shape.
        if (style != Style.SIMPLE) {
            Path tempPath = new Path();
            path.transform(bitMatrix, tempPath);
            canvas.drawPath(tempPath, pathPaint);
        }

        float mappedTextArray[] = new float[texts.length];
        bitMatrix.mapPoints(mappedTextArray, texts);
        for (int i = 0, tc = 0; i < lines.length; i++) {
            // The baseline points were mapped with rotation, but drawText lays glyphs out
            // horizontally, so the canvas is turned around each line's start and turned back
            // after. tc advances by two inside drawText, so tc-2 and tc-1 name the same point.
            canvas.rotate(rotation, mappedTextArray[tc], mappedTextArray[tc + 1]);
            canvas.drawText(lines[i], mappedTextArray[tc++], mappedTextArray[tc++], textPaint);
            canvas.rotate(-rotation, mappedTextArray[tc - 2], mappedTextArray[tc - 1]);
        }
    }

    @Override
    public void onCrop(
            float scaleFactor,
            float focusX,
            float focusY,
            float vAlign) {
        // Saves the pre-crop state for onWide, then scales the position about the focus and adds
        // vAlign after scaling: x 300, focus 100, scale 2 gives 500.
        cropHistoryStack.push(new CropHistory(baseScale, positionX, positionY));
        this.positionX = (this.positionX - focusX) * scaleFactor + focusX;
        this.positionY = (this.positionY - focusY) * scaleFactor + focusY + vAlign;
        this.baseScale = baseScale * scaleFactor;
        createPath();
    }

    @Override
    public void onWide(
            float scaleFactor,
            float focusX,
            float focusY,
            float vAlign) {
        // Must follow a matching onCrop, since Stack.pop throws EmptyStackException on an empty
        // stack. The arguments are not used; the saved state comes back as it was.
        CropHistory cropState = cropHistoryStack.pop();
        this.positionX = cropState.x;
        this.positionY = cropState.y;
        this.baseScale = cropState.scale;
        createPath();
    }

    @Override
    public boolean canUndo() {
        return history.size() > 0;
    }

    @Override
    public void undo() {
        // Callers check canUndo first, since pop throws on an empty stack. Color, alignment and
        // style are not in the snapshot and stay as they are; createPath rebuilds geometry for the
        // restored text and resets text size for the restored scale.
        TextState textState = history.pop();
        this.positionX = textState.x;
        this.positionY = textState.y;
        this.scaleFactor = textState.scale;
        this.rotation = textState.rotation;
        this.text = textState.text;
        createPath();
    }

    @Override
    public TextImageLayer save() {
        // Returns this so a save can be chained after setters.
        history.push(new TextState(positionX, positionY, rotation, scaleFactor, text));
        return this;
    }

    /**
     * Snapshot of the values undo restores; crop scale is kept apart in cropHistoryStack.
     */
    class TextState {
        float x;
        float y;
        float rotation;
        float scale;
        String text;

        TextState(float x, float y, float rotation, float scale, String text) {
            this.x = x;
            this.y = y;
            this.rotation = rotation;
            this.scale = scale;
            this.text = text;
        }
    }
}
