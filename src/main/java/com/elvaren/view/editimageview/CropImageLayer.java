/*
 * Layer that records a crop: it holds a bitmap with the scale factor, focus point and translation
 * given at construction and exposes them through getters. It draws nothing, cannot be undone,
 * never reports a hit and ignores wide and crop events.
 */
package com.elvaren.view.editimageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class CropImageLayer extends EditImageLayer {
    @Override
    public EditImageLayerType getLayerType() {
        return EditImageLayerType.CROP;
    }

    private Bitmap bitmap;
    private float scaleFactor;
    private float focusX;
    private float focusY;
    private float translation;

    public CropImageLayer(Bitmap bitmap, float scaleFactor, float focusX, float focusY, float translation) {
        super();
        this.bitmap = bitmap;
        this.scaleFactor = scaleFactor;
        this.focusX = focusX;
        this.focusY = focusY;
        this.translation = translation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getTranslation() {
        return translation;
    }

    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public boolean canUndo() {
        return false;
    }

    @Override
    public void undo() {

    }

    @Override
    public boolean contains(float x, float y) {
        return false;
    }

    @Override
    public void onWide(float scaleFactor, float focusX, float focusY, float vAlign) {

    }

    @Override
    public void onCrop(float scaleFactor, float focusX, float focusY, float vAlign) {

    }

    /**
     * The saved snapshot is this same object, so readers share its bitmap and values, none of
     * which change after construction.
     */
    @Override
    public CropImageLayer save() {
        return this;
    }
}
