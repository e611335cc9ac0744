/*
 * Pairs a tag with its list of posts. TagLoader builds one for each tag answer and may keep a
 * shortened sublist.
 */
package com.elvaren.dto;

import com.elvaren.util.Post;

import java.util.List;

/**
 * A tag, without "#", and its posts.
 */
public class Trend {
    private String tag;
    private List<Post> posts;

    public Trend(String tag, List<Post> posts) {
        this.tag = tag;
        this.posts = posts;
    }

    public String getTag() {
        return tag;
    }

    public List<Post> getPosts() {
        return posts;
    }
}
