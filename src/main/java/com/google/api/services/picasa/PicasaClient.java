package com.google.api.services.picasa;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.picasa.model.AlbumEntry;
import com.google.api.services.picasa.model.AlbumFeed;
import com.google.api.services.picasa.model.Entry;
import com.google.api.services.picasa.model.PhotoEntry;
import com.google.api.services.picasa.model.PhotoFeed;
import com.google.api.services.picasa.model.UserFeed;

import java.io.IOException;
import java.util.List;

/**
 * Client of the photo service's GData (Atom, version 2) protocol. Requests go through the given
 * request factory, which carries the OAuth credential. Server errors come back as
 * HttpResponseException and network failures as IOException.
 */
public class PicasaClient {
    private static final String GDATA_VERSION = "2";
    private static final String ATOM_CONTENT_TYPE = "application/atom+xml";

    private final HttpRequestFactory mRequestFactory;
    private String mApplicationName;

    public PicasaClient(HttpRequestFactory requestFactory) {
        mRequestFactory = requestFactory;
    }

    /**
     * Sent as the User-Agent of every request.
     */
    public void setApplicationName(String applicationName) {
        mApplicationName = applicationName;
    }

    public UserFeed executeGetUserFeed(PicasaUrl url) throws IOException {
        return execute(newRequest("GET", url, null), UserFeed.class);
    }

    public AlbumFeed executeGetAlbumFeed(PicasaUrl url) throws IOException {
        return execute(newRequest("GET", url, null), AlbumFeed.class);
    }

    public AlbumEntry executeGetAlbum(String url) throws IOException {
        return execute(newRequest("GET", new GenericUrl(url), null), AlbumEntry.class);
    }

    public PhotoFeed executeGetPhotoFeed(String url) throws IOException {
        return execute(newRequest("GET", new GenericUrl(url), null), PhotoFeed.class);
    }

    public PhotoEntry executeGetPhoto(String url) throws IOException {
        return execute(newRequest("GET", new GenericUrl(url), null), PhotoEntry.class);
    }

    /**
     * Creates the album in the given feed and returns it as the server stored it.
     */
    public AlbumEntry executeInsert(PicasaUrl feedUrl, AlbumEntry album) throws IOException {
        // Full entry: every non-null field, including the album kind category.
        HttpContent content = new ByteArrayContent(ATOM_CONTENT_TYPE, AtomXml.serializeEntry(album, null));
        return execute(newRequest("POST", feedUrl, content), AlbumEntry.class);
    }

    /**
     * Uploads the image into the album feed; the title goes in the Slug header.
     */
    public PhotoEntry executeInsertPhotoEntry(PicasaUrl albumFeedUrl, InputStreamContent content, String title)
            throws IOException {
        HttpRequest request = newRequest("POST", albumFeedUrl, content);
        // The body is the raw image stream, so the title has no element to go in.
        request.getHeaders().set("Slug", title);
        return execute(request, PhotoEntry.class);
    }

    /**
     * Sends only the fields that differ between original and patched (a copy of original with the
     * wanted changes) as a partial update, guarded by the original's etag, and returns the updated
     * album. Without changes nothing is sent and original is returned.
     */
    public AlbumEntry executePatchRelativeToOriginal(AlbumEntry original, AlbumEntry patched) throws IOException {
        // Only plain value fields count; a change to links or category alone sends nothing.
        List<String> keys = AtomXml.changedKeys(original, patched);
        if (keys.isEmpty()) {
            return original;
        }
        // Only the changed fields are written, listed in gd:fields.
        HttpContent content = new ByteArrayContent("application/xml", AtomXml.serializeEntry(patched, keys));
        // HttpURLConnection has no PATCH, so it is tunnelled through POST.
        HttpRequest request = newRequest("POST", editUrl(original), content);
        request.getHeaders().set("X-HTTP-Method-Override", "PATCH");
        // "*" matches any current version, so an album read without an etag is updated
        // unconditionally.
        request.getHeaders().setIfMatch(original.etag != null ? original.etag : "*");
        return execute(request, AlbumEntry.class);
    }

    /**
     * Deletes an album or photo, only if it was not changed since it was read.
     */
    public void executeDelete(Entry entry) throws IOException {
        HttpRequest request = newRequest("DELETE", editUrl(entry), null);
        // Same rule as the patch: without an etag the delete is not guarded.
        request.getHeaders().setIfMatch(entry.etag != null ? entry.etag : "*");
        // No body is parsed; disconnect releases the connection.
        request.execute().disconnect();
    }

    private GenericUrl editUrl(Entry entry) throws IOException {
        String link = entry.getEditLink();
        if (link == null) {
            throw new IOException("Entry has no edit link");
        }
        return new GenericUrl(link);
    }

    private HttpRequest newRequest(String method, GenericUrl url, HttpContent content) throws IOException {
        HttpRequest request = mRequestFactory.buildRequest(method, url, content);
        // Every request asks for protocol version 2, which the model keys are written for.
        request.getHeaders().set("GData-Version", GDATA_VERSION);
        if (mApplicationName != null) {
            request.getHeaders().setUserAgent(mApplicationName);
        }
        return request;
    }

    private <T> T execute(HttpRequest request, Class<T> type) throws IOException {
        HttpResponse response = request.execute();
        try {
            // Decoded with the charset the response declares; the connection is released even when
            // parsing fails.
            return AtomXml.parse(response.getContent(), response.getContentCharset().name(), type);
        } finally {
            response.disconnect();
        }
    }
}
