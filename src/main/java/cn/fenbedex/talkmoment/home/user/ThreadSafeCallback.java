/*
 * Wraps a SessionListCallback so that both outcomes are delivered through TalkUiManager.post
 * rather than on the calling thread. Each method captures its arguments as finals and posts a task
 * that forwards them unchanged to the wrapped callback.
 */
package cn.fenbedex.talkmoment.home.user;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;

public class ThreadSafeCallback implements SessionApi.SessionListCallback {

    private SessionApi.SessionListCallback delegate;

    public ThreadSafeCallback(SessionApi.SessionListCallback callback) {
        this.delegate = callback;
    }

    @Override
    public void onSuccess(final ArrayList<RecommendCard> cards,
                          final long endTime) {
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                // The null check runs inside the posted task, so a null delegate turns the
                // delivery into a no-op when the task executes.
                if (delegate == null) {
                    return;
                }
                delegate.onSuccess(cards, endTime);
            }
        });
    }

    @Override
    public void onError(final String msg) {
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                if (delegate == null) {
                    return;
                }
                delegate.onError(msg);
            }
        });
    }

}
