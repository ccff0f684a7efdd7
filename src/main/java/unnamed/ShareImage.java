package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The image part of a Weibo share: one bitmap, or else a list of image files.
 */
public class ShareImage {
    public Bitmap bitmap;
    public ArrayList<Uri> imageUris = new ArrayList<>();
}
