/*
 * A short-lived activity started through startService, which passes the action, target path, Lua
 * callback name and image format as intent extras. onCreate reads them and opens the gallery
 * picker, or the camera when camera permission is held. Without that permission it asks first, and
 * onRequestPermissionsResult either opens the camera or gives up. Every path ends in finishWith,
 * which writes the bitmap to the path, reports to Lua and closes the activity.
 */
package com.game.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture from the camera or the gallery for the game, writes it to the path that Lua gave,
 * tells Lua, and closes.
 */
public class WebcamActivity extends Activity {
    private static final String TAG = "WebcamActivity";
    private static final int PICTURE_REQUEST = 1;
    private static final int CAMERA_REQUEST_PERMISSION = 2;

    private String path;
    private String luaFunction;
    private String format;

    /**
     * @param action "TakePhoto" for the camera, "OpenPhotoGallery" for the gallery
     * @param format "png" or "jpg"
     */
    public static void startService(Activity activity, String action, String path, String luaFunction, String format) {
        Intent intent = new Intent(activity, WebcamActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("path", path);
        intent.putExtra("luaFunction", luaFunction);
        intent.putExtra("format", format);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getIntent().getStringExtra("path");
        luaFunction = getIntent().getStringExtra("luaFunction");
        format = getIntent().getStringExtra("format");
        // Any action other than "TakePhoto", including a missing one, goes to the gallery, which
        // asks for no permission here.
        if (!"TakePhoto".equals(getIntent().getStringExtra("action"))) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICTURE_REQUEST);
        } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PICTURE_REQUEST);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which Android gives when the request is interrupted, counts as
        // denied and reports failure to Lua.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PICTURE_REQUEST);
        } else {
            finishWith(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        // A cancelled pick or capture leaves bitmap null, so Lua is told of failure.
        if (resultCode == RESULT_OK && data != null) {
            try {
                // The gallery answers with a content Uri to decode. ACTION_IMAGE_CAPTURE without
                // an output Uri answers only with a small thumbnail bitmap in the "data" extra.
                if (data.getData() != null) {
                    try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } else if (data.getExtras() != null) {
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
            } catch (Exception e) {
                Log.e(TAG, "read picture: " + e.getMessage());
            }
        }
        finishWith(bitmap);
    }

    private void finishWith(Bitmap bitmap) {
        boolean saved = false;
        if (bitmap != null) {
            try (OutputStream out = new FileOutputStream(path)) {
                // Any format other than "jpg" writes PNG, which is lossless and ignores the
                // quality of 100. saved stays false when the file cannot be opened or compress
                // fails.
                saved = bitmap.compress("jpg".equals(format) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                Log.e(TAG, "write picture: " + e.getMessage());
            }
        }
        // Lua gets 1 and the path on success, or 0 and an empty string otherwise; in both cases
        // the call comes before the activity finishes.
        if (saved) {
            GameHelper.callLuaFunction(luaFunction, 1, path);
        } else {
            GameHelper.callLuaFunction(luaFunction, 0, "");
        }
        finish();
    }
}
