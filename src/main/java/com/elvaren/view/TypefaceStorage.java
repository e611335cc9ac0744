/*
 * Process-wide cache of typefaces loaded from the app's assets, keyed by asset path, so each font
 * file is read once.
 */
package com.elvaren.view;

import android.content.Context;
import android.graphics.Typeface;

import com.elvaren.app.ShareApp;

import java.util.HashMap;

public class TypefaceStorage {

    private static final String TAG = ShareApp.appName + "/" + TypefaceStorage.class.toString();


    static private HashMap<String, Typeface> typefaceHashMap = new HashMap<>();

    public static Typeface getCustomTypeface(Context context, String path) {

        if (path == null)
            return null;

        if (!typefaceHashMap.containsKey(path)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception ignored) {
            }
            // A failed load is swallowed and not cached, so a bad path is retried and returns null
            // on every call.
            if (typeface != null)
                typefaceHashMap.put(path, typeface);
        }

        return typefaceHashMap.get(path);
    }

}
