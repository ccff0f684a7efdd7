package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import zmcn.fenbedex.zm.R;

public class PickerImageLoader implements ImageLoader {

    @Override
    public void loadImage(Activity activity, String path, ImageView imageView, int width, int height) {
        vu options = new vu()
                .c(R.drawable.default_image)
                .d(R.drawable.default_placeholder)
                .b(pu.c_3);

        if (path.startsWith("http")) {
            oc.a(activity)
                    .b(path)
                    .b(options)
                    .a(new wa(imageView));
        } else {
            oc.a(activity)
                    .b(Uri.fromFile(new File(path)))
                    .b(options)
                    .a(new wa(imageView));
        }
    }

    @Override
    public void loadThumbnail(Activity activity, String path, ImageView imageView, int width, int height) {
        vu options = new vu()
                .c(R.drawable.default_image)
                .d(R.drawable.default_placeholder)
                .b(pu.c_3);

        if (path.startsWith("http")) {
            oc.a(activity)
                    .b(path)
                    .b(options)
                    .a(new wa(imageView));
        } else {
            oc.a(activity)
                    .b(Uri.fromFile(new File(path)))
                    .b(options)
                    .a(new wa(imageView));
        }
    }

    @Override
    public void resumeRequests(Activity activity) {
        if (wx.b() && !activity.isFinishing()) {
            oc.a(activity).g();
        }
    }

    @Override
    public boolean isImageFile(String path) {
        try {
            return ImageLoadHelper.isGifStream(new FileInputStream(path));
        } catch (FileNotFoundException e) {
            return false;
        }
    }
}
