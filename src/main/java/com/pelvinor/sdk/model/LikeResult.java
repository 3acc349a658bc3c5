/*
 * Plain public fields with no logic; likeCount is a boxed Integer, so it is null until set.
 */
package com.pelvinor.sdk.model;

/**
 * Result of a like toggle: "like" or "dislike", the new like count and the share it concerns.
 */
public class LikeResult {
    public String like;
    public Integer likeCount;
    public String shareId;
}
