// Stand-in for EasyPhotos (com.huantansheng.easyphotos.Builder.AlbumBuilder): settings of one pick, then start.
package com.huantansheng.easyphotos.Builder;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.utils.result.HolderFragment;

public class AlbumBuilder {
    private static final String TAG = "EasyPhotosHolder";

    private final FragmentActivity activity;
    private final boolean camera;
    private String fileProviderAuthority;
    private int count = 1;
    private boolean originalChecked;

    public AlbumBuilder(FragmentActivity activity, boolean camera) {
        this.activity = activity;
        this.camera = camera;
    }

    /** Authority of the app's FileProvider, through which the camera writes its photo. */
    public AlbumBuilder setFileProviderAuthority(String fileProviderAuthority) {
        this.fileProviderAuthority = fileProviderAuthority;
        return this;
    }

    /** Most photos handed back from one pick. */
    public AlbumBuilder setCount(int selectorMaxCount) {
        count = selectorMaxCount;
        return this;
    }

    /** The system picker has no puzzle menu. */
    public AlbumBuilder setPuzzleMenu(boolean shouldShow) {
        return this;
    }

    /** The "original" flag handed back is isChecked (the system picker has no such menu). */
    public AlbumBuilder setOriginalMenu(boolean isChecked, boolean usable, String unusableHint) {
        originalChecked = isChecked;
        return this;
    }

    public void start(SelectCallback callback) {
        FragmentManager fm = activity.getSupportFragmentManager();
        HolderFragment fragment = (HolderFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new HolderFragment();
            fm.beginTransaction().add(fragment, TAG).commitNow();
        }
        if (camera) {
            fragment.startCamera(fileProviderAuthority, originalChecked, callback);
        } else {
            fragment.startAlbum(count, originalChecked, callback);
        }
    }
}
