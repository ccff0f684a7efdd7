package unnamed;

/**
 * A Weibo share of text only.
 */
public class ShareTextRequest extends ShareCallback {
    public ShareText text;

    public ShareTextRequest(ShareText text) {
        this.text = text;
    }
}
