// Stand-in for the lzy image picker (a modified, partly obfuscated fork), which no registry serves:
// downloads the bitmap at a URL off the main thread and hands it to the callback (null on failure).
package com.lzy.imagepicker.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class b extends AsyncTask<String, Void, Bitmap> {
    private final a callback;

    public b(a callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        callback.a(bitmap);
    }
}
