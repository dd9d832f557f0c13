/*
 * Helpers for photo capture. openCamera launches the system camera so that it writes into a
 * caller-given target and returns to the activity under requestCode. decodeBitmap loads the
 * captured image, getExifRotation reads its EXIF orientation as degrees, and rotateBitmap takes
 * those degrees to turn the image upright.
 */
package com.evnera.app.zsd.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CameraUtils {
    /**
     * From API 24 to 28 the capture target is a MediaStore row made from mOutputFile. Below and
     * above that, mOutputUri is passed directly after the camera permission is checked.
     */
    public static void openCamera(final Activity activity, Uri mOutputUri, File mOutputFile, final int requestCode) {
        final Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            try {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.Images.Media.DATA, mOutputFile.getAbsolutePath());
                ContentResolver resolver = activity.getContentResolver();
                // The new row's DATA column is set to mOutputFile's path. If the insert yields
                // null, no EXTRA_OUTPUT is added and the camera app chooses its own destination.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // These flags let the camera app read and write the inserted content uri.
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (uri != null) {
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                }
                activity.startActivityForResult(captureIntent, requestCode);
            } catch (Exception e) {
                // Any failure in this branch is shown as a short toast of the exception message,
                // and the camera is not launched.
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputUri);

            if (activity != null) {
                // The camera starts only after PermissionUtils reports CAMERA granted; on denial,
                // a dialog offers the app settings instead.
                PermissionUtils.from(activity).requestPermissions(new String[]{Manifest.permission.CAMERA}, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onDenied(@NonNull String[] permissions) {
                        PermissionUtils.showCameraPermissionDialog(activity);
                    }

                    @Override
                    public void onAllGranted() {
                        activity.startActivityForResult(intent, requestCode);
                    }
                });
            }
        }
    }

    /**
     * Decodes at full size with default options. BitmapFactory returns null for undecodable data,
     * and a uri that cannot be opened throws.
     */
    public static Bitmap decodeBitmap(Context context, Uri imageUri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, null);
        input.close();
        return bitmap;
    }

    /**
     * Maps the orientation tag to clockwise degrees: ROTATE_90, ROTATE_180 and ROTATE_270 give 90,
     * 180 and 270. Normal, missing or flipped orientations and read errors all give 0.
     */
    public static int getExifRotation(String imagePath) {
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int rotate = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (rotate) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * Returns a bitmap rotated by rotate degrees with filtering, and does not recycle the input.
     * For 90 or 270 the sides swap, so a 4000x3000 source becomes 3000x4000.
     */
    public static Bitmap rotateBitmap(int rotate, Bitmap mBitmap) {
        Matrix m = new Matrix();
        m.postRotate(rotate);
        System.out.println("angle2=" + rotate);
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0,
                mBitmap.getWidth(), mBitmap.getHeight(), m, true);
        return mBitmap;
    }
}
