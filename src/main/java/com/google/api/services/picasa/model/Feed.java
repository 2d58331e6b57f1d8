package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Fields every Atom feed of the photo service has.
 */
public class Feed {
    @Key
    public String title;

    @Key
    public String updated;

    /**
     * Primitive, so 0 when the feed has no such element.
     */
    @Key("openSearch:totalResults")
    public int totalResults;

    @Key("link")
    public List<Link> links;
}
