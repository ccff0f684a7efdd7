package unnamed;

/**
 * A Weibo share of text and images in one message.
 */
public class ShareRequest extends ShareCallback {
    public ShareText text;
    public ShareImage images;

    public ShareRequest(ShareText text, ShareImage images) {
        this.text = text;
        this.images = images;
    }
}
