/*
 * Choices for what happens after the last story page: wrap around or stop.
 */
package com.elvaren.view.storyview;

public enum EndMode{
    CYCLE, BOUND
}
