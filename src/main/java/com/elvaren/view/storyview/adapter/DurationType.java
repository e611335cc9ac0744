/*
 * Says whether a story page ends on a timer or waits for an action.
 */
package com.elvaren.view.storyview.adapter;

public enum DurationType {
    ON_TIME,
    ON_ACTION,
}
