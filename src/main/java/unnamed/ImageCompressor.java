/*
 * Shrinks one image file into a JPEG at a chosen destination. The constructor reads EXIF data
 * (only for paths with a JPEG extension) and the pixel size from a bounds-only decode. compress()
 * then picks a sample size from that size, decodes the image downsampled, rotates it by the EXIF
 * orientation, and writes it at JPEG quality 60. calculateSampleSize and rotateBitmap are called
 * only from compress, so the class is built once and then compress is called on it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ImageCompressor {

    /**
     * Stays null unless the source path has a jpg/jpeg extension; rotateBitmap then returns the
     * bitmap unchanged.
     */
    private ExifInterface exif;
    /**
     * Width and height come from the bounds decode and are rounded up to even values by
     * calculateSampleSize.
     */
    private int width;
    private int height;
    private File outputFile;
    private String sourcePath;

    ImageCompressor(String source, File dest) throws IOException {
        // The JPEG check looks only at the path's extension, not at the file content.
        if (ImageFiles.isJpeg(source))
            exif = new ExifInterface(source);
        outputFile = dest;
        sourcePath = source;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // 只解析图片边沿，获取宽高
        options.inJustDecodeBounds = true;
        // 采样率
        options.inSampleSize = 1;
        // With inJustDecodeBounds set, no pixel memory is allocated; only outWidth and outHeight
        // are filled in.
        BitmapFactory.decodeFile(source, options);

        width = options.outWidth;
        height = options.outHeight;
    }

    /*
    计算采样率
     */
    private int calculateSampleSize() {
        // 当宽高是奇数时，按偶数计算
        width = width % 2 == 1 ? width + 1 : width;
        // Because the fields are overwritten, a second call sees already even values and leaves
        // them as they are.
        height = height % 2 == 1 ? height + 1 : height;
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        // Ratio is short side over long side, so it is at most 1; for example, 3000x4000 gives
        // 0.75.
        float ratio = (float) shortSide / longSide;
        // This branch covers shapes squarer than 9:16; for example, 3000x4000 has a long side of
        // 4000, which lands in the 1664–4990 band and gives a sample size of 2.
        if (ratio <= 1 && ratio > 0.5625) {
            if (longSide < 1664) {
                return 1;
            } else if (longSide >= 1664 && longSide < 4990) {
                return 2;
            } else if (longSide > 4990 && longSide < 10240) {
                return 4;
            } else {
                // For very large images the divisor is 1280; for example, a long side of 12800
                // gives a sample size of 10.
                int multiple = longSide / 1280;
                return multiple == 0 ? 1 : multiple;
            }
        } else if (ratio <= 0.5625 && ratio > 0.5) {

            // For example, 1080x1920 has a ratio of exactly 0.5625, so it falls here: 1920/1280
            // gives 1.
            int multiple = longSide / 1280;
            return multiple == 0 ? 1 : multiple;
        } else {
            // This equals ceil(shortSide/1280); for example, 1000x6000 has a ratio of about
            // 0.1667, so 6000/7680 is 0.78, which rounds up to 1.
            return (int) Math.ceil(longSide / (1280.0 / ratio));
        }
    }

    /*
    纠正图片方向
     */
    private Bitmap rotateBitmap(Bitmap source) {
        if (exif == null) return source;
        Matrix matrix = new Matrix();
        int rotation = 0;
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                .ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotation = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            // Mirrored and transposed orientation values leave the rotation at 0.
            default:
                break;
        }
        matrix.postRotate(rotation);
        // The last argument turns on filtering, so the rotated pixels are smoothed.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /*
    压缩
     */
    File compress() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 采样率
        options.inSampleSize = calculateSampleSize();
        // A sample size of n decodes roughly every n-th pixel per side, so 2 gives a quarter of
        // the pixels.
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap = rotateBitmap(bitmap);
        // The JPEG is encoded into memory first, so the bitmap can be recycled before any file I/O
        // begins.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        bitmap.recycle();
        FileOutputStream fos = new FileOutputStream(outputFile);
        try {
            fos.write(baos.toByteArray());
            fos.flush();
        } finally {
            fos.close();
        }
        baos.close();
        return outputFile;
    }

}
