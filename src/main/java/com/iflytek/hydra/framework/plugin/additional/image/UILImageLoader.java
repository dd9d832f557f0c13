/*
 * Adapts the image picker's loader interface to Universal Image Loader's shared singleton. The
 * first display initializes the singleton with a default configuration, and a bare path becomes a
 * file URI before loading.
 */
package com.iflytek.hydra.framework.plugin.additional.image;

import android.app.Activity;
import android.widget.ImageView;

import com.lzy.imagepicker.loader.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/** The picker's images through Universal Image Loader; a plain path is read as a file. */
public class UILImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // The singleton must be initialized before displayImage, so the first call does it with
        // the application context instead of the activity.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
        }
        String uri = ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.UNKNOWN
                ? ImageDownloader.Scheme.FILE.wrap(path) : path;
        // The width and height go in as the target size the library decodes the image toward.
        loader.displayImage(uri, new ImageViewAware(imageView), null, new ImageSize(width, height), null, null);
    }

    @Override
    public void clearMemoryCache() {
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // Clearing is skipped before initialization, when nothing can have been cached yet.
        if (loader.isInited()) {
            loader.clearMemoryCache();
        }
    }
}
