package unnamed;

import cn.fenbedex.talkmoment.card_feature.talk.OnChangedListener;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.LabChatLoader;

/**
 * Runtime helper of a talk room model: its message list and the listeners of the room and its
 * messages.
 */
public class TalkListController {
    private final WaTalkModel talkModel;
    private BaseTalkList list;
    private OnChangedListener changeListener;

    public TalkListController(WaTalkModel talkModel) {
        this.talkModel = talkModel;
    }

    public void setChangeListener(OnChangedListener listener) {
        this.changeListener = listener;
    }

    public void clearChangeListener() {
        this.changeListener = null;
    }

    public void setListener(TalkListListener listener) {
        getList().setListener(listener);
    }

    public void removeListener() {
        if (list != null) {
            list.removeListener();
        }
    }

    /** Tells the room's listener that the room model changed. */
    public void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    /** The room's message list, made on first use. */
    public BaseTalkList getList() {
        if (list == null) {
            list = new LabChatLoader(talkModel);
        }
        return list;
    }

    public void markRead() {
        getList().markAllRead();
    }

    public void release() {
        changeListener = null;
        removeListener();
    }
}
