/*
 * Collects the image and video URLs found for one lookup key and notifies its callback once a
 * video URL is known.
 */
package cn.fenbedex.talkmoment.framework.media;

public class PendingMedia {
    public String imageUrl;
    public String videoUrl;

    private final String key;
    public long legoId;
    public MediaCallback callback;

    public PendingMedia(String key) {
        this.key = key;
    }

    public PendingMedia setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public PendingMedia setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    /**
     * Each field keeps the first value given, and an unknown key changes nothing. Once videoUrl is
     * non-null this returns true on every call, but the callback fires only the first time because
     * it is then cleared. For example, "image" arriving before any video returns false.
     */
    public boolean acceptUrl(String key, String url) {

        switch (key) {

            case "image":
                if (this.imageUrl == null) this.imageUrl = url;
                break;
            case "video":
                if (this.videoUrl == null) this.videoUrl = url;
                break;
        }
        if (this.videoUrl != null) {
            if (callback != null) {
                callback.onFound(this.key, this);
                callback = null;
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return " find url " + videoUrl + " img " + imageUrl;
    }
}
