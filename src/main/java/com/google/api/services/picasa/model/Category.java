package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

/**
 * An Atom category. The kind category tells the server what an entry or feed holds (album,
 * photo...); it must be sent with every new entry.
 */
public class Category {
    private static final String KIND_SCHEME = "http://schemas.google.com/g/2005#kind";
    private static final String KIND_TERM_PREFIX = "http://schemas.google.com/photos/2007#";

    @Key("@scheme")
    public String scheme;

    @Key("@term")
    public String term;

    public static Category newKind(String kind) {
        Category category = new Category();
        category.scheme = KIND_SCHEME;
        category.term = KIND_TERM_PREFIX + kind;
        return category;
    }
}
