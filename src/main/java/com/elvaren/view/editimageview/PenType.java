/*
 * Stroke styles, each mapped by PenImageLayer.forType to a factory.
 */
package com.elvaren.view.editimageview;

public enum PenType {
    SIMPLE,
    SHINY,
    MARKER
}
