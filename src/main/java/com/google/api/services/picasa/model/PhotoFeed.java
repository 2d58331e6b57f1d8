/*
 * A photo feed whose category defaults to kind photo, with media:group metadata.
 */
package com.google.api.services.picasa.model;

import com.google.api.client.util.Key;

public class PhotoFeed extends Feed{

    @Key
    public Category category = Category.newKind("photo");

    @Key("media:group")
    public MediaGroup mediaGroup;

}
