/*
 * Wraps construction of Android framework objects (component names, intents, intent filters, URIs,
 * bitmaps and image views) behind instance methods, so callers obtain them through one object
 * instead of calling constructors and static helpers directly. The screenshot helper changes the
 * view's drawing cache setting; the other methods hold no state.
 */
package com.lansarix.factory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

public class CommonAndroidComponentFactory {

    public ComponentName createComponentName(String packageName, String className) {
        return new ComponentName(packageName, className);
    }

    public Intent createIntent(String action) {
        return new Intent(action);
    }

    public Intent createIntent(String action, Uri uri) {
        return new Intent(action, uri);
    }

    /**
     * The first action goes to the filter's constructor and each further action is added in order;
     * with no extra actions the filter matches only the first.
     */
    public IntentFilter createIntentFilter(String action, String... actionArray) {
        IntentFilter intentFilter = new IntentFilter(action);
        for (String add : actionArray)
            intentFilter.addAction(add);
        return intentFilter;
    }

    public Uri parseUri(String data) {
        return Uri.parse(data);
    }

    /**
     * Enables the drawing cache only for the capture and copies the cached bitmap before disabling
     * the cache, since the copy is what is returned; returns null when the view produced no cache.
     */
    public Bitmap getScreenshot(View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap buffer = view.getDrawingCache();
        if (buffer != null)
            buffer = Bitmap.createBitmap(buffer);
        view.setDrawingCacheEnabled(false);
        return buffer;
    }

    /**
     * Splits color as 0xRRGGBB, e.g. 0x336699 gives red 0x33, green 0x66 and blue 0x99; alpha is
     * masked to 0..255, so 300 becomes 44. The tint is painted over the given bitmap itself, which
     * must be mutable for Canvas to accept it.
     */
    public ImageView createImageViewWithAlphaLayer(Context context, Bitmap image, int alpha, int color) {
        int red = (color >> 16) & 0x000000FF;
        int green = (color >> 8) & 0x000000FF;
        int blue = (color >> 0) & 0x000000FF;
        alpha = alpha & 0x000000FF;

        Canvas canvas = new Canvas(image);
        canvas.drawARGB(alpha, red, green, blue);

        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(image);
        return imageView;
    }
}
