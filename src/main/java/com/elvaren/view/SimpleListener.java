/*
 * Single-method callback that passes any number of untyped arguments.
 */
package com.elvaren.view;

public interface SimpleListener {

    void perform(Object... args);
}
