/*
 * Orders posts by date in seconds, larger first, so the newest lead.
 */
package com.elvaren.util;

import java.util.Comparator;

/**
 * Newest post first.
 */
public class PostsTimeComparator implements Comparator<Post> {
    @Override
    public int compare(Post p1, Post p2) {
        return Long.compare(p2.date, p1.date);
    }
}
