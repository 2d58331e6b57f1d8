package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

/**
 * The media:content element of a photo: the image URL and its MIME type.
 */
public class MediaContent {
    /**
     * Both come from attributes of the media:content element.
     */
    @Key("@url")
    public String url;

    @Key("@type")
    public String type;
}
