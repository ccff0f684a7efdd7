package unnamed;

/**
 * The text part of a Weibo share.
 */
public class ShareText {
    public String text;

    public ShareText(String text) {
        this.text = text;
    }
}
