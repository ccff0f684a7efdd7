package cn.fenbedex.corelib.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.corelib.core.ErrorCallback;

/**
 * 位图工具: 编解码、裁剪、截图与保存.
 */
public class WaBitmapUtil {

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        // A text share has no bitmap: it carries no image bytes.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap bytesToBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Mean colour of the bitmap's pixels, sampled on a grid of at most 32 x 32 points.
     */
    public static int getAvgColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == 0 || height == 0) {
            return Color.BLACK;
        }
        int stepX = Math.max(1, width / 32);
        int stepY = Math.max(1, height / 32);
        long r = 0, g = 0, b = 0, count = 0;
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
                count++;
            }
        }
        return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    }

    /**
     * Scales and centre-crops the bitmap to fill width x height.
     */
    public static Bitmap getSuitCoverBitmap(Bitmap bitmap, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        float drawWidth = bitmap.getWidth() * scale;
        float drawHeight = bitmap.getHeight() * scale;
        float left = (width - drawWidth) / 2;
        float top = (height - drawHeight) / 2;
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + drawWidth, top + drawHeight), paint);
        return result;
    }

    /**
     * A size x size icon of the bitmap with corners rounded by radius, inset by padding.
     */
    public static Bitmap createRoundCornerIcon(Bitmap bitmap, int size, int radius, int padding) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Bitmap scaled = getSuitCoverBitmap(bitmap, size - padding * 2, size - padding * 2);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(padding, padding);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawRoundRect(new RectF(padding, padding, size - padding, size - padding), radius, radius, paint);
        return result;
    }

    /**
     * The view as drawn at its current size.
     */
    public static Bitmap getSnapBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The view drawn into a width x height bitmap over the given background, if any.
     */
    public static Bitmap getViewScreenShot(View view, Drawable background, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        view.draw(canvas);
        return bitmap;
    }

    public static Bitmap getShareIconFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG into the app's cache directory and returns the file's path, or
     * null when it cannot be written.
     */
    public static String saveBitmap(Bitmap bitmap) {
        Context context = AppContextHolder.application != null ? AppContextHolder.application : AppContextHolder.appContext;
        if (context == null) {
            return null;
        }
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Adds the bitmap to the system gallery; the callback gets the failure, or null once saved.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap, ErrorCallback callback) {
        Exception error = null;
        try {
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                    "IMG_" + System.currentTimeMillis(), null);
            if (url == null) {
                error = new IOException("insertImage failed");
            }
        } catch (Exception e) {
            error = e;
        }
        if (callback != null) {
            callback.onError(error);
        }
    }
}
