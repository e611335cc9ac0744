/*
 * Kinds of layer reported through EditImageLayer.getLayerType.
 */
package com.elvaren.view.editimageview;

public enum EditImageLayerType {
    PEN,
    STICKER,
    TEXT,
    CROP
}
