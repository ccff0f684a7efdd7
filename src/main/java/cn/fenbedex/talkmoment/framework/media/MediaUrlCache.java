/*
 * Resolves a page URL to its media URLs by checking three places in order: an in-memory map of
 * finished lookups, the media_data table for a row under two minutes old, and finally a network
 * request keyed by lego id. Unresolved lookups wait in pendingLookups, a list of one-entry maps
 * that findMedia adds to or reorders. When a response arrives, storeFoundUrl completes the
 * matching entries and caches successes. It then requests the entry now at the tail, which is how
 * entries queued without a request of their own get fetched.
 */
package cn.fenbedex.talkmoment.framework.media;

import unnamed.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;

public class MediaUrlCache {

    private static MediaUrlCache instance;
    /**
     * Lookups still waiting for a response, each map holding exactly one URL. Because of the cap
     * in findMedia, the list holds at most 21 entries.
     */
    ArrayList<Map<String, PendingMedia>> pendingLookups = new ArrayList<>();

    /**
     * Lookups completed through onUrlFound, keyed by URL; transport failures and database hits are
     * not stored here.
     */
    HashMap<String, PendingMedia> resolved = new HashMap<>();

    private MediaUrlCache() { }

    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static synchronized MediaUrlCache getInstance() {
        if (instance == null) {
            synchronized (MediaUrlCache.class) {
                if (instance == null) {
                    instance = new MediaUrlCache();
                }
            }
        }
        return instance;
    }

    public void clear() {
        pendingLookups.clear();
        resolved.clear();
    }

    public PendingMedia findMedia(final String url,
                                  MediaCallback callback, boolean addHead, long legoId) {

        // A no-op callback lets the rest of the method call onFound without null checks.
        if (callback == null) {
            callback = new MediaCallback() {
                @Override
                public void onFound(String key, PendingMedia media) {
                }
            };
        }
        PendingMedia res = resolved.get(url);
        if (res != null) {
            callback.onFound(url, res);
            return res;
        }

        // 查表
        List<WaMediaDataEntity> list = WaMediaDataEntity.queryByUrl(url);
        if (list != null && !list.isEmpty()) {
            WaMediaDataEntity entity = list.get(0);

            // Rows stay fresh for 120000 ms after mCreateTime. For example, a row inserted 90 s
            // ago is reused, while one from 150 s ago is deleted and the lookup falls through to
            // the pending list.
            if (System.currentTimeMillis() - entity.mCreateTime <= 120000L) {
                // 有效缓存
                PendingMedia pm = new PendingMedia(url);
                pm.setImageUrl(entity.mImgUrl);
                pm.setVideoUrl(entity.mVideoUrl);
                pm.callback = callback;
                pm.legoId = legoId;
                // A fresh row is returned at once without being put into resolved, so the next
                // call for the same URL reads the table again.
                callback.onFound(url, pm);

                return pm;
            } else {
                // 缓存已失效
                WaMediaDataEntity.delete(entity);
            }
        }

        Map<String, PendingMedia> col = null;
        boolean exist = false;
        PendingMedia match = null;

        // 查找列表,如果已经存在,替换回调.
        for (Map<String, PendingMedia> pairsMap : this.pendingLookups) {
            PendingMedia pm = pairsMap.get(url);
            if (pm != null) {
                pm.callback = callback;
                match = pm;
                col = pairsMap;
                exist = true;
            }
        }

        if (exist) {
            // A repeated non-head request moves the entry to the tail and sends another request; a
            // head request returns the existing entry without reordering it.
            if (!addHead) {
                pendingLookups.remove(col);
                pendingLookups.add(col);
                // start find url.
                fetchVideoUrl(url, legoId);
            }

            return match;
        }

        // 列表中也不存在,加入列表.
        MediaManager.logVideo("dev start find:" + url);
        PendingMedia pm = new PendingMedia(url);
        pm.callback = callback;
        pm.legoId = legoId;
        HashMap<String, PendingMedia> map = new HashMap<>();
        map.put(url, pm);

        // 列表超过 20 个时移除头.
        if (pendingLookups.size() > 20) {
            pendingLookups.remove(0);
        }

        // A head insertion sends a request only when it is the sole entry; otherwise it is fetched
        // once it becomes the tail after later entries complete.
        if (addHead) {
            // 列表为空,才去请求
            this.pendingLookups.add(0, map);
            if (this.pendingLookups.size() == 1) {
                fetchVideoUrl(url, legoId);
            }
        } else {
            this.pendingLookups.add(map);
            fetchVideoUrl(url, legoId);
        }

        return pm;
    }

    /**
     * The request is identified only by legoId; url rides through the callback to find the pending
     * entry that the response completes.
     */
    private void fetchVideoUrl(final String url, long legoId) {
        ApiClient.getRetryOnce("https://chatbot.api.media.example/video/lego/link/extract?lego_id=" + legoId, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String data) {
                // A null root or empty video_url is reported as "err", which still completes the
                // lookup and is written to the database. A JSONException is reported the same
                // way.
                if (error == null && data != null) {
                    try {
                        JSONObject root = ClickGuard.parseObject(data);
                        if (root == null) {
                            onUrlFound("video", "err", url);
                        } else {

                            // A missing video_url key makes getString throw JSONException, which
                            // lands in the catch below.
                            String videoUrl = root.getString("video_url");
                            if (StringUtils.isEmpty(videoUrl)) {
                                onUrlFound("video", "err", url);
                                return;
                            }
                            onUrlFound("video", videoUrl, url);
                        }
                    } catch (JSONException ignored) {
                        onUrlFound("video", "err", url);
                    }
                } else {
                    // Transport failures also complete the lookup with "err", but isError keeps
                    // them out of the database and the in-memory results.
                    storeFoundUrl("video", "err", url, true);
                }
            }
        });
    }

    public void onUrlFound(String key, String url, String originUrl) {
        storeFoundUrl(key, url, originUrl, false);
    }

    /**
     * Completes every pending entry for originUrl once acceptUrl reports a video URL. Iterating
     * over a copy lets matching maps be removed from pendingLookups inside the loop without a
     * ConcurrentModificationException.
     */
    public void storeFoundUrl(String key, String url, String originUrl, boolean isError) {
        MediaManager.logVideo(" onFindUrl"+key+" v: "+url+" url: "+originUrl);
        synchronized (pendingLookups) {
            boolean shouldRefetch = false;
            final ArrayList<Map<String, PendingMedia>> deepClone = new ArrayList<>(pendingLookups);
            for (final Map<String, PendingMedia> pendingLiveMap : deepClone) {
                PendingMedia pending = pendingLiveMap.get(originUrl);
                if (pending != null) {
                    if (pending.acceptUrl(key, url)) {
                        // 正确获取 从当前链表中移除
                        this.pendingLookups.remove(pendingLiveMap);
                        // With isError true the entry is still removed and its callback still
                        // receives "err", but nothing is cached in memory or in the table.
                        if (!isError) this.resolved.put(originUrl, pending);

                        // Cache to database
                        WaMediaDataEntity entity = new WaMediaDataEntity();
                        entity.mUrl = originUrl;
                        entity.mImgUrl = pending.imageUrl;
                        entity.mVideoUrl = pending.videoUrl;

                        if (!isError) WaMediaDataEntity.insert(entity);
                        shouldRefetch = true;
                    }
                }
            }

            // 是否需要重新请求url;
            if (shouldRefetch) {
                this.refetchLatest();
            }
        }
    }

    /**
     * Each map holds one entry, so the loop fetches the tail's single key and stops.
     */
    private void refetchLatest() {
        if (this.pendingLookups.isEmpty()) return;
        int last = this.pendingLookups.size() - 1;
        Map<String, PendingMedia> latest = this.pendingLookups.get(last);
        for (Map.Entry<String, PendingMedia> e : latest.entrySet()) {
            fetchVideoUrl(e.getKey(), e.getValue().legoId);
            break;
        }
    }
}
