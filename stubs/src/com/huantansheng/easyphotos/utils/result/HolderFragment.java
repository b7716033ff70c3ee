// Stand-in for EasyPhotos (com.huantansheng.easyphotos.utils.result.HolderFragment): a headless fragment that opens
// the system picker (ACTION_GET_CONTENT) or camera (ACTION_IMAGE_CAPTURE) and hands the result to the SelectCallback.
package com.huantansheng.easyphotos.utils.result;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.util.ArrayList;

public class HolderFragment extends Fragment {
    private static final int REQUEST_ALBUM = 11;
    private static final int REQUEST_CAMERA = 12;

    private SelectCallback callback;
    private boolean originalChecked;
    private int count;
    private File cameraFile;

    public HolderFragment() {
        setRetainInstance(true);
    }

    public void startAlbum(int count, boolean originalChecked, SelectCallback callback) {
        this.count = count;
        this.originalChecked = originalChecked;
        this.callback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1);
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    public void startCamera(String fileProviderAuthority, boolean originalChecked, SelectCallback callback) {
        this.originalChecked = originalChecked;
        this.callback = callback;
        File dir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri output = FileProvider.getUriForFile(requireContext(), fileProviderAuthority, cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callback == null || (requestCode != REQUEST_ALBUM && requestCode != REQUEST_CAMERA)) {
            return;
        }
        SelectCallback cb = callback;
        callback = null;
        ArrayList<Photo> photos = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                if (cameraFile.length() > 0) {
                    photos.add(new Photo(Uri.fromFile(cameraFile), cameraFile.getAbsolutePath()));
                }
            } else if (data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    // The system picker sets no limit, so picks beyond count are dropped here;
                    // EasyPhotos' own album stops the selection at the count.
                    for (int i = 0; i < clip.getItemCount() && photos.size() < count; i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        photos.add(new Photo(uri, pathOf(uri)));
                    }
                } else if (data.getData() != null) {
                    photos.add(new Photo(data.getData(), pathOf(data.getData())));
                }
            }
        }
        if (photos.isEmpty()) {
            cb.onCancel();
        } else {
            cb.onResult(photos, originalChecked);
        }
    }

    /** The file behind a file: or media content: Uri. */
    private String pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = requireContext().getContentResolver()
                .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
            // the provider has no file path for this Uri
        }
        return null;
    }
}
