package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import cn.fenbedex.corelib.core.Logger2;

import cn.fenbedex.talkmoment.framework.share.auto.weibo.WaWbShareActivity;
import cn.fenbedex.talkmoment.framework.share.auto.weibo.WeiboTopicRecommender;

/**
 * Shares cards to Weibo one after another. Each queued card goes out as its share link under the
 * configured Weibo nickname; the next starts when the Weibo activity reports back. A card that went
 * out is recorded on the server under that nickname (WeiboTopicRecommender).
 */
public class WeiboShareHelper {
    private static final String SHARE_URL = "https://app.example/share/?id=";
    private static WeiboShareHelper instance;

    private final List<String> tasks = new ArrayList<>();
    private boolean sharing;
    private WeiboTopicRecommender shared;

    public static synchronized WeiboShareHelper getInstance() {
        if (instance == null) {
            instance = new WeiboShareHelper();
        }
        return instance;
    }

    /** Whether shares are waiting, so the user may be asked to send them all. */
    public static boolean shouldPrompt() {
        return getInstance().pendingCount() > 0;
    }

    public synchronized int pendingCount() {
        return tasks.size();
    }

    public void queueShare(long cardId) {
        synchronized (this) {
            tasks.add(String.valueOf(cardId));
        }
        shareNext();
    }

    /**
     * Drops the repeated tasks, so every card is shared once, and then sends them all; groupId
     * names the group whose shares the user confirmed.
     */
    public void dedupeTasks(String groupId) {
        synchronized (this) {
            List<String> unique = new ArrayList<>(new LinkedHashSet<>(tasks));
            tasks.clear();
            tasks.addAll(unique);
        }
        Logger2.info("weibo share: " + pendingCount() + " tasks of group " + groupId);
        shareNext();
    }

    private void shareNext() {
        final String cardId;
        synchronized (this) {
            if (sharing || tasks.isEmpty()) {
                return;
            }
            sharing = true;
            cardId = tasks.get(0);
        }
        final String name = DebugSettings.getInstance().getDebugWeiboName();
        String text = name + " " + SHARE_URL + cardId;
        WaWbShareActivity.launch(new ShareTextRequest(new ShareText(text)) {
            @Override
            public void onProgress(int code) {
                if (code == 1) { // success
                    sharedIds(name).recordId(Long.parseLong(cardId));
                }
                done(cardId);
            }

            @Override
            public void onFinish(String error) {
                done(cardId);
            }
        });
    }

    private synchronized WeiboTopicRecommender sharedIds(String name) {
        if (shared == null || !shared.getTopic().equals(name)) {
            shared = new WeiboTopicRecommender(name);
        }
        return shared;
    }

    private void done(String cardId) {
        synchronized (this) {
            tasks.remove(cardId);
            sharing = false;
        }
        shareNext();
    }
}
