package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * The feed of a user: the user's albums.
 */
public class UserFeed extends Feed {
    /**
     * Each <entry> of the feed is parsed into an AlbumEntry.
     */
    @Key("entry")
    public List<AlbumEntry> albums;
}
