/*
 * Finishes the image step of a share once the cached image's file extension is known. It looks in
 * the cache dir for a copy named by the hashed image url plus that extension and downloads one if
 * none exists. It then stores the file Uri on the owning ShareManager2 and calls the
 * ShareResolveCallback's resolve.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.net.Uri;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.HashUtil;

import java.io.File;

import unnamed.AssetReader;

class ShareImageCallback implements ResultCallback<String> {
    final ShareResolveCallback resolver;
    final String imageUrl;

    ShareImageCallback(ShareResolveCallback resolver, String imageUrl) {
        this.resolver = resolver;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onResult(String extension) {
        // imageReady starts true and goes back to false only when the download leaves no file;
        // resolve runs on every branch.
        resolver.manager.imageReady = true;
        // the local copy is named after the original image url
        String output = AssetReader.getCacheDir() + File.separator + HashUtil.hash(resolver.imageUrl) + extension;
        File file = new File(output);
        if (file.exists()) {
            resolver.manager.imageUri = Uri.fromFile(file);
            resolver.resolve();
        } else {
            AssetReader.downloadFile(resolver.imageUrl, output);
            File downloaded = new File(output);
            if (downloaded.exists()) {
                resolver.manager.imageUri = Uri.fromFile(downloaded);
                resolver.resolve();
            } else {
                resolver.manager.imageReady = false;
                resolver.resolve();
            }
        }
    }
}
