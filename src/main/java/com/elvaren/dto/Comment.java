package com.elvaren.dto;

/**
 * A comment of a FeedEntity; nothing reads one yet, so it holds nothing.
 */
public class Comment {
}
