/*
 * Data record pairing a clickable span with its text and character range.
 */
package com.elvaren.holder;

public class Hyperlink {

    public CharSequence textSpan;
    public InternalSpan span;

    public int start;
    public int end;
}
