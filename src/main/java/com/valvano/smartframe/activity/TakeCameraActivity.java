/*
 * Has no layout of its own: onCreate picks a timestamped JPEG path in the app's external pictures
 * folder and hands it to the system camera as the output, and onActivityResult returns that path
 * to the caller. The path is saved in onSaveInstanceState, so a result that arrives after the
 * activity was rebuilt still reports the right file.
 */
package com.valvano.smartframe.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * 调用系统相机拍照, 照片存到应用自己的目录, 成功时以"path"返回照片路径
 */
public class TakeCameraActivity extends AppCompatActivity {

    /**
     * Request code checked in onActivityResult; results for any other code are ignored.
     */
    private static final int REQUEST_CAPTURE = 1;
    private static final String KEY_PATH = "path";

    private String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // recreated while the camera was open: keep waiting for its result
            mPath = savedInstanceState.getString(KEY_PATH);
            return;
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Named by the current time in milliseconds, as IMG_<millis>.jpg, so each capture gets its
        // own file.
        File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        mPath = photo.getAbsolutePath();
        // from Android 7 on a file:// Uri may not leave the app: the camera gets a content Uri
        Uri output = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo)
                : Uri.fromFile(photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Lets the camera app write to the content Uri it was given.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PATH, mPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // The result intent from the camera is not read; the photo is expected at mPath, the
        // EXTRA_OUTPUT target.
        if (resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra("path", mPath);
            setResult(RESULT_OK, result);
        } else {
            // A cancelled or failed capture gives the caller no path.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
