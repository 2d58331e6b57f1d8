package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * An Atom link element: rel names its role (self, edit, the feed of an entry...), href is the URL.
 */
public class Link {
    public static final String REL_FEED = "http://schemas.google.com/g/2005#feed";

    @Key("@rel")
    public String rel;

    @Key("@href")
    public String href;

    @Key("@type")
    public String type;

    /**
     * Returns the href of the first link with the given rel, or null when there is none.
     */
    public static String find(List<Link> links, String rel) {
        if (links != null) {
            for (Link link : links) {
                // Links without rel never match; rel must not be null.
                if (rel.equals(link.rel)) {
                    return link.href;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return rel + "=" + href;
    }
}
