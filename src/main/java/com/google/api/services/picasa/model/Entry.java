package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Fields every Atom entry of the photo service has. The etag guards updates and deletes; the
 * links lead to the entry itself, to the URL for changing it and to the feed of its children.
 */
public class Entry {
    /**
     * The gd:etag attribute on the entry element. It is sent back as If-Match, never as part of a
     * partial update.
     */
    @Key("@gd:etag")
    public String etag;

    @Key
    public String title;

    @Key
    public String summary;

    @Key
    public String updated;

    /**
     * One Link per <link> element, in document order; null when the entry has none.
     */
    @Key("link")
    public List<Link> links;

    public String getSelfLink() {
        return Link.find(links, "self");
    }

    public String getEditLink() {
        return Link.find(links, "edit");
    }

    public String getFeedLink() {
        return Link.find(links, Link.REL_FEED);
    }
}
