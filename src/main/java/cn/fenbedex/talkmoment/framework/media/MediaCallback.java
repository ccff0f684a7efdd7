/*
 * Callback through which MediaUrlCache and PendingMedia deliver a finished media lookup.
 */
package cn.fenbedex.talkmoment.framework.media;

public interface MediaCallback {
    void onFound(String key, PendingMedia media);
}
