package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * The feed of one album: its photos.
 */
public class AlbumFeed extends Feed {
    /**
     * Each <entry> of the feed is parsed into a PhotoEntry.
     */
    @Key("entry")
    public List<PhotoEntry> photos;
}
