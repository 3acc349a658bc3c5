/*
 * Adds no state or behaviour; the constructor only passes the response to the
 * ImageDetailResponseObject constructor, so every getter comes from there.
 */
package com.pelvinor.sdk.model;

/**
 * Image details handed to the host app: the validated response of image/detail, read through the
 * getters of {@link ImageDetailResponseObject}.
 */
public class ImageDetailObject extends ImageDetailResponseObject {

    public ImageDetailObject(ImageDetailResponseObject idro) {
        super(idro);
    }
}
