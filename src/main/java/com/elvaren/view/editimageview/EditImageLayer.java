/*
 * Abstract base for image-editing layers: each reports its type, draws on a canvas, answers undo
 * and hit tests, reacts to wide and crop transforms, and returns a layer from save().
 */
package com.elvaren.view.editimageview;

import android.graphics.Canvas;

public abstract class EditImageLayer {

    public abstract EditImageLayerType getLayerType();

    public abstract void draw(Canvas canvas);

    public abstract boolean canUndo();

    public abstract void undo();

    public abstract boolean contains(float x, float y);

    public abstract void onWide(float scaleFactor, float focusX, float focusY, float vAlign);

    public abstract void onCrop(float scaleFactor, float focusX, float focusY, float vAlign);

    public abstract EditImageLayer save();

}
