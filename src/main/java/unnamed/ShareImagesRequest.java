package unnamed;

/**
 * A Weibo share of images only.
 */
public class ShareImagesRequest extends ShareCallback {
    public ShareImage images;

    public ShareImagesRequest(ShareImage images) {
        this.images = images;
    }
}
