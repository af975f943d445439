/*
 * Stand-in for xUtils' BitmapUtils (xUtils is not served): loads the image at a URL off the main
 * thread and sets it on the view on the main thread.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {
    private final Handler mainHandler;

    public BitmapUtils(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * No cache here: each call downloads again, unlike xUtils, which caches bitmaps.
     */
    public void display(final ImageView view, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception err) {
                    Log.w("BitmapUtils", "Load failure: " + url, err);
                }
            }
        }).start();
    }
}
