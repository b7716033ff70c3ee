// Stand-in for EasyPhotos (com.huantansheng.easyphotos.models.album.entity.Photo): one picked or taken photo.
package com.huantansheng.easyphotos.models.album.entity;

import android.net.Uri;

/**
 * Keeps only uri and path, unlike the EasyPhotos Photo.
 */
public class Photo {
    public Uri uri;
    /** Absolute file path of the photo (null when the provider gives none). */
    public String path;

    public Photo(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    @Override
    public String toString() {
        return "Photo{uri=" + uri + ", path='" + path + "'}";
    }
}
