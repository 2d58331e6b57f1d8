package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

/**
 * An album. access is "private", "protected" or "public"; numPhotos is counted by the server.
 */
public class AlbumEntry extends Entry {
    /**
     * Set by default so a new album always carries its kind; parsing replaces it with the server's
     * category.
     */
    @Key
    public Category category = Category.newKind("album");

    @Key("gphoto:access")
    public String access;

    /**
     * Primitive, so 0 when absent; a full serialize always writes it.
     */
    @Key("gphoto:numphotos")
    public int numPhotos;
}
