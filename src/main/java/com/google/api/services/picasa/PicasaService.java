/*
 * Wraps a PicasaClient with album and photo operations on the Picasa Web Albums data feed:
 * listing, logging, creating, patching and deleting albums, and uploading, fetching and deleting
 * photos. It keeps no state of its own. Each method takes the client as an argument and forwards
 * to one of its execute calls. The target URL comes from a root-relative path via PicasaUrl, from
 * an entry's feed link, or from a hand-built string. Auth and IO failures are not caught here;
 * they reach the caller as the declared exceptions.
 */
package com.google.api.services.picasa;

import android.util.Log;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.picasa.model.AlbumEntry;
import com.google.api.services.picasa.model.AlbumFeed;
import com.google.api.services.picasa.model.PhotoEntry;
import com.google.api.services.picasa.model.PhotoFeed;
import com.google.api.services.picasa.model.UserFeed;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class PicasaService {

    public PicasaService(){}

    public List<AlbumEntry> queryAlbums(PicasaClient client)throws UserRecoverableAuthIOException,IOException,UserRecoverableAuthException{
        // Reads the user feed at the root-relative path; createAlbum posts to this same URL.
        UserFeed userFeed = client.executeGetUserFeed(PicasaUrl.relativeToRoot("feed/api/user/default"));

        // When the feed or its album list is absent, the method returns null rather than an empty
        // list, so callers must check for null before iterating.
        if (userFeed != null && userFeed.albums != null) {
            return userFeed.albums;
        }
       return null;
    }

    /**
     * Logs the album's metadata first. Only when the album reports photos does it make a second
     * request, to the album's feed link, and log each photo's fields.
     */
    public void showAlbum(PicasaClient client,AlbumEntry album)throws UserRecoverableAuthIOException,IOException,UserRecoverableAuthException{
        Log.i("ZenveTia", "-----------------------------------------------");
        Log.i("ZenveTia", "Album title: " + album.title);
        Log.i("ZenveTia", "Updated: " + album.updated);
        Log.i("ZenveTia", "Album ETag: " + album.etag);
        if (album.summary != null) {
            Log.i("ZenveTia", "Description: " + album.summary);
        }

        // A count of zero skips the album-feed request entirely, so an empty album costs one call
        // fewer.
        if (album.numPhotos != 0) {
            Log.i("ZenveTia", "Total number of photos: " + album.numPhotos);
            AlbumFeed aFeed = client.executeGetAlbumFeed(new PicasaUrl(album.getFeedLink()));
            Log.i("ZenveTia", "Album Feed: " + aFeed.totalResults);
            for (PhotoEntry photo : aFeed.photos) {
                Log.i("ZenveTia", "Photo title: " + photo.title);
                Log.i("ZenveTia", "Photo etag: " + photo.etag);
                if (photo.summary != null) {
                    Log.i("ZenveTia", "Photo description: " + photo.summary);
                }
                Log.i("ZenveTia", "Image MIME type: " + photo.mediaGroup.content.type);
                Log.i("ZenveTia", "Image URL: " + photo.mediaGroup.content.url);
                Log.i("ZenveTia", "Image SelfLink: " + photo.getSelfLink());
                Log.i("ZenveTia", "Image EditLink: " + photo.getEditLink());

                Log.i("ZenveTia", "Image FeedLink: " + photo.getFeedLink());
                Log.i("ZenveTia", "Image FeedLink: " + photo.mediaGroup);
            }
        }
    }

    public AlbumEntry createAlbum(PicasaClient client,AlbumEntry album)throws UserRecoverableAuthIOException,IOException,UserRecoverableAuthException{
      // Posts the new entry to the user feed and returns the entry the client parses from the
      // response.
      return client.executeInsert(PicasaUrl.relativeToRoot("feed/api/user/default"), album);
    }

    public AlbumEntry getAlbum(PicasaClient client,String albumFeedLink)throws UserRecoverableAuthIOException,IOException,UserRecoverableAuthException{
        return client.executeGetAlbum(albumFeedLink);
    }

    public AlbumEntry updateTitle(PicasaClient client,AlbumEntry album, AlbumEntry patchedAlbum)throws UserRecoverableAuthIOException,IOException,UserRecoverableAuthException{
        // The client is given both the original entry and the patched copy; patchedAlbum carries
        // the new values, such as a changed title.
        return client.executePatchRelativeToOriginal(album,patchedAlbum);
    }

    public void deleteAlbum(PicasaClient client,AlbumEntry album)throws UserRecoverableAuthIOException,IOException,UserRecoverableAuthException{
        client.executeDelete(album);
    }

    /**
     * Uploads the file at filePath into the album's feed with the given title. If the file does
     * not exist, no request is made and null is returned.
     */
    public PhotoEntry uploadPhoto(PicasaClient client,AlbumEntry album,String photoTitle, String filePath)throws UserRecoverableAuthIOException,IOException,UserRecoverableAuthException {
        File photoFile = new File(filePath);
        PhotoEntry photo = null;
        if (photoFile.exists()) {
            BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(photoFile));
            // The media type is always declared as image/jpeg, whatever the file's actual format.
            InputStreamContent mediaContent = new InputStreamContent("image/jpeg", fileInputStream);

            photo = client.executeInsertPhotoEntry(new PicasaUrl(album.getFeedLink()), mediaContent, photoTitle);
            mediaContent.setCloseInputStream(true);
            fileInputStream.close();

            Log.i("ZenveTia", "uploadPhoto getFeedLink=" + photo.getFeedLink());
            Log.i("ZenveTia", "uploadPhoto getSelfLink=" + photo.getSelfLink());
            Log.i("ZenveTia", "uploadPhoto getEditLink=" + photo.getEditLink());
            Log.i("ZenveTia", "uploadPhoto links=" + photo.links.toString());

        }
        return photo;
    }


    public PhotoFeed downloadPhoto(PicasaClient client,String userId,String photoId)throws UserRecoverableAuthIOException,IOException,UserRecoverableAuthException {

        // The URL is built by plain concatenation rather than through PicasaUrl, so prettyPrint is
        // not added. The userId argument fills the albumid segment of the path.
        String photoUrl = "https://picasaweb.google.com/data/feed/api/user/default"+"/albumid/"+userId+"/photoid/"+photoId+"/?imgmax=d&deprecation-extension=true";
        PhotoFeed photoFeed = client.executeGetPhotoFeed(photoUrl);
        return photoFeed;
    }

    public PhotoEntry downloadPhotoEntry(PicasaClient client,String userId,String photoId)throws UserRecoverableAuthIOException,IOException,UserRecoverableAuthException {

        // Builds the same URL as downloadPhoto, but the response is parsed as a single PhotoEntry
        // instead of a PhotoFeed.
        String photoUrl = "https://picasaweb.google.com/data/feed/api/user/default"+"/albumid/"+userId+"/photoid/"+photoId+"/?imgmax=d&deprecation-extension=true";
        PhotoEntry photoEntry = client.executeGetPhoto(photoUrl);
        return photoEntry;
    }


    public PhotoEntry getPhoto(PicasaClient client,String photoId) throws UserRecoverableAuthIOException,IOException,EOFException{
        // Unlike downloadPhotoEntry, this passes photoId straight to the client as the URL to
        // fetch, so the caller must supply a full photo URL.
        return client.executeGetPhoto(photoId);
    }

    public void deletePhoto(PicasaClient client,PhotoEntry photo)throws UserRecoverableAuthIOException,IOException{
         client.executeDelete(photo);
    }


}
