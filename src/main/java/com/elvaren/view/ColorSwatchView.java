package com.elvaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round colour swatch of the editor's palettes. When selected it is drawn larger, inside a white
 * ring.
 */
public class ColorSwatchView extends View {
    private int color;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSwatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        // A thin white edge keeps dark swatches visible on the dark editor background.
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, isSelected() ? radius : radius * 0.6f, paint);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, isSelected() ? radius * 0.75f : radius * 0.55f, paint);
    }
}
