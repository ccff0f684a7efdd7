/*
 * Continuation that ShareManager2.shareWithImages hands to the image cache. An empty cache result
 * skips straight to resolve; otherwise the cached path goes to extension detection and a
 * ShareImageCallback, which later calls resolve back here. resolve copies this object's title, url
 * and content into the manager as a link share, then calls the caller's ErrorCallback with null as
 * the signal to send.
 */
package cn.fenbedex.talkmoment.framework.share;

import unnamed.StringUtils;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;

import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;

class ShareResolveCallback implements ResultCallback<String> {
    final ShareManager2 manager;
    final String imageUrl;
    final String title;
    final String shareUrl;
    final String content;
    final ErrorCallback callback;

    ShareResolveCallback(ShareManager2 manager, String imageUrl, String title, String shareUrl, String content, ErrorCallback callback) {
        this.manager = manager;
        this.imageUrl = imageUrl;
        this.title = title;
        this.shareUrl = shareUrl;
        this.content = content;
        this.callback = callback;
    }

    @Override
    public void onResult(String path) {
        if (StringUtils.isEmpty(path)) {
            manager.imageReady = false;
            this.resolve();
        } else {
            ImageLoadHelper.detectImageExtension(path, new ShareImageCallback(this, path));
        }
    }

    /**
     * If shareBitmap fails to load from imageUri, the failure is ignored and the manager's bitmap
     * stays as it was.
     */
    final void resolve() {
        if (manager.imageUri != null) {
            try {
                manager.shareBitmap = WaBitmapUtil.getShareIconFromUri(TalkUiManager.getInstance().container.getContext(), manager.imageUri);
            } catch (Exception ignored) {
            }
        }
        manager.shareType = 0;
        manager.title = title;
        if (manager.title.isEmpty()) {
            manager.title = "这篇帖子太有意思了";
        }
        manager.shareUrl = shareUrl;
        manager.shareContent = content == null ? manager.buildShareText(shareUrl, title) : content;
        callback.onError(null);
    }
}
