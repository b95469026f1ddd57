/*
 * Renders drawable resources into ARGB bitmaps, either at their own size or scaled to a given
 * longest side. Up to 100 of them are kept in an LRU cache keyed by resource id and size. Every
 * caller shares the single instance, and the synchronized method keeps cache lookups and fills in
 * step.
 */
package com.bradanor.velocityweather.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

/**
 * Draws drawable resources into bitmaps of a given size, keeping the recent ones.
 */
public final class MediaManager
{
    private static final MediaManager instance = new MediaManager();

    private final LruCache<String, Bitmap> cache = new LruCache<>(100);

    private MediaManager()
    {
    }

    public static MediaManager getInstance()
    {
        return instance;
    }

    /**
     * The drawable at its own size.
     */
    public Bitmap getBitmap(Context context, int drawableRes)
    {
        return getBitmap(context, drawableRes, 0);
    }

    /**
     * The drawable scaled so that its longer side is sizePx (0 keeps its own size).
     */
    public synchronized Bitmap getBitmap(Context context, int drawableRes, int sizePx)
    {
        // Size 0 and an explicit size are cached under different keys, even when they would draw
        // the same pixels.
        String key = drawableRes + "/" + sizePx;
        Bitmap bitmap = cache.get(key);
        if (bitmap != null)
        {
            return bitmap;
        }
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null)
        {
            return null;
        }
        // Drawables without an intrinsic size report -1, so the floor of 1 keeps createBitmap from
        // getting a zero or negative size.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        if (sizePx > 0)
        {
            // For example, a 48x24 drawable with sizePx 96 gets scale 2.0 and becomes 96x48.
            float scale = (float) sizePx / Math.max(width, height);
            width = Math.max(Math.round(width * scale), 1);
            height = Math.max(Math.round(height * scale), 1);
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        cache.put(key, bitmap);
        return bitmap;
    }
}
