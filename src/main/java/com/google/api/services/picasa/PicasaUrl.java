/*
 * Builds Picasa data API URLs on top of GenericUrl. Every instance gets prettyPrint=true, and the
 * kinds and max-results query parameters are settable.
 */
package com.google.api.services.picasa;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;

public class PicasaUrl extends GenericUrl {

     public static final String ROOT_URL = "https://picasaweb.google.com/data/";

     private static final boolean PRETTY_PRINT = true;

     @Key
     public String kinds;

     @Key("max-results")
     public Integer maxResults;

     public PicasaUrl(String encodedUrl) {
          super(encodedUrl);
          set("prettyPrint", PRETTY_PRINT);
     }

     /**
      * ROOT_URL already ends in a slash, so paths such as feed/api/user/default are passed without
      * a leading one.
      */
     public static PicasaUrl relativeToRoot(String relativePath) {
          return new PicasaUrl(ROOT_URL + relativePath);
     }
}
