/*
 * Stand-in written for this project: the PhotoPicker library is not served by any registry here.
 * This is the picker screen that PhotoPicker starts (declared in the app's manifest).
 */
package me.iwf.photopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Asks the system's picker (ACTION_GET_CONTENT, image/*) for images, copies each picked one to a
 * file in the cache directory and finishes with their paths in PhotoPicker.KEY_SELECTED_PHOTOS.
 * Cancelling, or picking nothing usable, finishes with RESULT_CANCELED.
 */
public class PhotoPickerActivity extends Activity {

    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the system picker is already open.
        if (savedInstanceState != null) return;

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 1) > 1) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        startActivityForResult(pick, PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK) return;

        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            int max = getIntent().getIntExtra(PhotoPicker.EXTRA_MAX_COUNT, 1);
            boolean showGif = getIntent().getBooleanExtra(PhotoPicker.EXTRA_SHOW_GIF, false);
            for (Uri uri : uris) {
                // The system picker sets no limit on how many images are picked, so picks beyond
                // the maximum are dropped in picking order; the library's own grid stops the user
                // at the maximum instead.
                if (paths.size() >= max) break;
                if (!showGif && "image/gif".equals(getContentResolver().getType(uri))) continue;
                // The library returns the paths of the photos' own files; this stub returns paths
                // of copies in the cache directory, which this class does not delete.
                String path = copyToCache(uri, paths.size());
                if (path != null) paths.add(path);
            }
        }

        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS, paths);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /** Returns the copy's path, or null when the image cannot be read. */
    private String copyToCache(Uri uri, int index) {
        File file = new File(getCacheDir(), "photo_picker_" + System.currentTimeMillis() + "_" + index);
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            out.close();
            in.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
