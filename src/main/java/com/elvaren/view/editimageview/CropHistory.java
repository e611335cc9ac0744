package com.elvaren.view.editimageview;

/**
 * A layer's base scale and position as they were before one crop; onWide restores them.
 */
class CropHistory {
    float scale;
    float x;
    float y;

    CropHistory(float scale, float x, float y) {
        this.scale = scale;
        this.x = x;
        this.y = y;
    }
}
