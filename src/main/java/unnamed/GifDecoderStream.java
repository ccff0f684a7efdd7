/*
 * Reads a GIF from a stream in 1 KB pieces. After each piece it parses everything read so far with
 * Glide's GifHeaderParser and StandardGifDecoder, until a first frame bitmap decodes. The listener
 * gets the header once, when it first reports any frames, and then the frame bitmap. decodedFrames
 * and headerSent persist across reads, so each instance serves one stream. Frame bitmaps are drawn
 * from Glide's shared BitmapPool.
 */
package unnamed;

import cn.fenbedex.corelib.core.Logger2;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

public class GifDecoderStream {

    interface FrameListener {
        boolean onFrameReady(Bitmap bitmap);
        void onHeaderParsed(GifHeader header);
    }

    private Context context;

    private GifDecoder decoder;
    private FrameListener frameListener;


    public GifDecoderStream(Context context, FrameListener frameListener) {
        this.context = context;
        this.frameListener = frameListener;

        decoder = new StandardGifDecoder(new BitmapPoolProvider(Glide.get(context).getBitmapPool()));
    }

    private int decodedFrames = 0;
    private boolean headerSent = false;



    /**
     * Returns the bytes read up to the point where decoding succeeded or the stream ended, or null
     * on an IOException; the stream is not closed here. Each piece re-copies and re-parses the
     * whole buffer.
     */
    public byte[] readStream(InputStream inputStream) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
        try {
            final byte[] buffer = new byte[1024];
            int count;

            // stop reading as soon as the first frame has been decoded
            while ((count = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                try {
                    // Parsing incomplete data can throw; swallowing the exception lets the loop
                    // read more bytes and try again.
                    if (decodeChunk(output.toByteArray())) {
                        break;
                    }
                }catch (Exception ignored) {

                }
            }

            output.flush();
            return output.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * Returns true only when a bitmap was produced; decodedFrames rises once per call and appears
     * only in the log.
     */
    private boolean decodeChunk(byte[] data) {

        ++decodedFrames;

        GifHeaderParser parser = new GifHeaderParser();
        parser.setData(data);
        GifHeader header = parser.parseHeader();


        if (header.getNumFrames() != 0 && !headerSent && frameListener != null) {
            frameListener.onHeaderParsed(header);
            headerSent = true;
            Logger2.log("dana", "dana ++++ header " + decodedFrames + " " + header.getNumFrames());
        }

        decoder.setData(header, data);
        decoder.advance();

        int count = decoder.getFrameCount();
        if (count == 0) {
            // Clearing resets the decoder state, so the next, longer buffer starts from a fresh
            // setData.
            decoder.clear();
            return false;
        }

        Logger2.log("dana", "dana ++++ frameCount " + count);
        Bitmap bitmap = decoder.getNextFrame();
        if (bitmap != null) {
            if (frameListener != null) {
                frameListener.onFrameReady(bitmap);
            }
        } else {
            return false;
        }

        return true;
    }


    /**
     * Bitmap requests go to Glide's pool; the release methods do nothing.
     */
    class BitmapPoolProvider implements GifDecoder.BitmapProvider {
        private final BitmapPool bitmapPool;

        public BitmapPoolProvider(BitmapPool bitmapPool) {
            this.bitmapPool = bitmapPool;
        }

        @Override
        @NonNull
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            return this.bitmapPool.get(width, height, config);
        }

        @Override
        @NonNull
        public byte[] obtainByteArray(int size) {
            return new byte[0];
        }

        @Override
        @NonNull
        public int[] obtainIntArray(int size) {
            return new int[0];
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {}

        @Override
        public void release(@NonNull byte[] bytes) {}

        @Override
        public void release(@NonNull int[] array) {}
    }
}
