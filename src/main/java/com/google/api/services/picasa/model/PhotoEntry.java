package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

/**
 * A photo in an album; the media group holds the image URL and type.
 */
public class PhotoEntry extends Entry {
    @Key
    public Category category = Category.newKind("photo");

    /**
     * Filled from the media:group element; null when it is absent.
     */
    @Key("media:group")
    public MediaGroup mediaGroup;
}
