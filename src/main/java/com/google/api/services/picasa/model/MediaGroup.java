/*
 * Holds a photo's media:group title and content elements.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class MediaGroup{
    @Key("media:title")
    public String title;

    @Key("media:content")
    public MediaContent content;
}
