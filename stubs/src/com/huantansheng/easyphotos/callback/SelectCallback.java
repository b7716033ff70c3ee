// Stand-in for EasyPhotos (com.huantansheng.easyphotos.callback.SelectCallback): receives the picked photos.
package com.huantansheng.easyphotos.callback;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;

public abstract class SelectCallback {
    public abstract void onResult(ArrayList<Photo> photos, boolean isOriginal);

    /** Called when the picker or camera is left without a photo. */
    public void onCancel() {
    }
}
