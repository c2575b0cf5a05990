/*
 * Loads fonts from the app's assets by path, once each, falling back to a given typeface when no
 * path is given or the asset cannot be loaded.
 */
package com.cynelor.keyboard.view;

import android.content.Context;
import android.graphics.Typeface;

import com.zenrilia.service.LogUtil;

import java.util.HashMap;
import java.util.Map;

public final class AppTypeFaceCache {

    private static final Map<String, Typeface> sFonts = new HashMap<String, Typeface>();

    private AppTypeFaceCache() {
    }

    public static synchronized Typeface getFont(Context context, CharSequence fontPath, Typeface fallback) {
        if (fontPath == null) {
            return fallback;
        }
        String path = fontPath.toString();
        Typeface font = sFonts.get(path);
        if (font == null) {
            try {
                font = Typeface.createFromAsset(context.getAssets(), path);
                sFonts.put(path, font);
            } catch (RuntimeException e) {
                LogUtil.w("AppTypeFaceCache", "Could not load font " + path);
                return fallback;
            }
        }
        return font;
    }
}
