/*
 * Reads a whole asset file into a String as UTF-8, returning null when the asset cannot be opened
 * or is empty.
 */
package com.evnera.app.zsd.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class AssetUtils {

    public static String readAsset(String path, Context context) {
        String raw = null;
        try {
            InputStream inputStream = context.getAssets().open(path);
            raw = readStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return raw;
    }

    private static String readStream(InputStream in) {
        String s = null;
        Scanner scanner = null;
        try {
            // The "\\A" delimiter matches only at the start of input, so the single next() token
            // is the entire stream.
            scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            if (scanner.hasNext()) {
                s = scanner.next();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }
}
