package com.iflytek.hydra.framework.plugin.additional.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

/**
 * Puts chosen or captured media into its directory, on the engine's thread, and tells the
 * listener: 10000 with the path (a JSON array of paths for chosen images), 50003 with a source
 * that does not exist, 30005 with a file that could not be written.
 * Chosen images are copied as they are (original) or compressed; a photo is compressed in place;
 * a video is kept as the camera app wrote it.
 */
public class ImageDisposer implements Runnable {

    public interface CallbackListener {
        void callback(int code, String path);
    }

    public static class DisposeInfo {
        private final String dir;
        private final boolean keepAsIs;
        private final ArrayList<String> paths;
        private final String path;
        private final CallbackListener listener;
        /** In KB: a compressed image is made smaller until it is not above this. */
        private int maxSize;
        private int targetWidth;
        private int targetHeight;

        /** Chosen images, kept as they are when isOrigin, else compressed. */
        public DisposeInfo(String dir, boolean isOrigin, ArrayList<String> paths, CallbackListener listener) {
            this.dir = dir;
            this.keepAsIs = isOrigin;
            this.paths = paths;
            this.path = null;
            this.listener = listener;
        }

        /** A captured file: a video when isVideo, else a photo. */
        public DisposeInfo(String dir, boolean isVideo, String path, CallbackListener listener) {
            this.dir = dir;
            this.keepAsIs = isVideo;
            this.paths = null;
            this.path = path;
            this.listener = listener;
        }

        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        public void setTargetWidth(int targetWidth) {
            this.targetWidth = targetWidth;
        }

        public void setTargetHeight(int targetHeight) {
            this.targetHeight = targetHeight;
        }
    }

    private final DisposeInfo mInfo;

    public ImageDisposer(Context context, DisposeInfo info) {
        mInfo = info;
    }

    @Override
    public void run() {
        if (mInfo.paths == null) {
            File file = new File(mInfo.path);
            if (!file.isFile() || file.length() == 0) {
                mInfo.listener.callback(50003, mInfo.path);
            } else if (mInfo.keepAsIs || compress(file, file)) {
                mInfo.listener.callback(10000, mInfo.path);
            }
            return;
        }
        new File(mInfo.dir).mkdirs();
        String stamp = new SimpleDateFormat(ImagePlugin.DEFAULT_FORMAT).format(new Date());
        JSONArray result = new JSONArray();
        for (int i = 0; i < mInfo.paths.size(); i++) {
            File source = new File(mInfo.paths.get(i));
            if (!source.isFile()) {
                mInfo.listener.callback(50003, source.getPath());
                return;
            }
            String name = source.getName();
            String extension = mInfo.keepAsIs && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
            File target = new File(mInfo.dir, stamp + "_" + i + extension);
            if (mInfo.keepAsIs ? !copy(source, target) : !compress(source, target)) {
                return;
            }
            result.put(target.getAbsolutePath());
        }
        mInfo.listener.callback(10000, result.toString());
    }

    private boolean copy(File source, File target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            mInfo.listener.callback(30005, target.getPath());
            return false;
        }
    }

    /** A JPEG within the target size, its quality lowered until it is within maxSize KB. */
    private boolean compress(File source, File target) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int longTarget = Math.max(mInfo.targetWidth, mInfo.targetHeight);
        int shortTarget = Math.min(mInfo.targetWidth, mInfo.targetHeight);
        options.inSampleSize = 1;
        while (shortTarget > 0 && (longSide / options.inSampleSize > longTarget
                || shortSide / options.inSampleSize > shortTarget)) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) {
            mInfo.listener.callback(30005, target.getPath());
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (mInfo.maxSize > 0 && bytes.size() > mInfo.maxSize * 1024 && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        bitmap.recycle();
        try (OutputStream out = new FileOutputStream(target)) {
            bytes.writeTo(out);
            return true;
        } catch (IOException e) {
            mInfo.listener.callback(30005, target.getPath());
            return false;
        }
    }
}
