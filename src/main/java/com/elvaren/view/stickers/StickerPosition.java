/*
 * Corner where a sticker is placed, or NO for no sticker.
 */
package com.elvaren.view.stickers;

public enum StickerPosition {
    NO, LEFT_TOP, RIGHT_TOP, RIGHT_BOTTOM, LEFT_BOTTOM
}
