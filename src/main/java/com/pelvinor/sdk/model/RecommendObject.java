/*
 * Adds nothing to RecommendResponseObject; the constructor only hands the wrapped response to the
 * superclass constructor.
 */
package com.pelvinor.sdk.model;

/**
 * An image list handed to the host app. It shares the live image list of the response it wraps,
 * so callers can rewrite each image in place.
 */
public class RecommendObject extends RecommendResponseObject {

    public RecommendObject(RecommendResponseObject r) {
        super(r);
    }
}
