/*
 * Shows a chat as a RecyclerView of cards, choosing each card class from the ChatListModel type
 * string through the ItemType table and building cards by reflection. Before each bind the card
 * gets the model's adapter index, the shared list bridge and the avatar click listener. Glide
 * requests pause while the list scrolls and resume when it is idle. Lifting a finger hides the
 * keyboard unless mQuitHidingInput skips it once. stopPlay and startPlay forward to the
 * MediaControl cards attached at that moment.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.media.MediaControl;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.GroupSettings;
import com.bumptech.glide.Glide;

public class WaChatListView extends WaRecycleView<ChatListModel> {
    private ArrayList<ChatListModel> mList = new ArrayList<>();
    private ResultCallback<String> mOnAvatarClickListener;
    private FlaggedResultCallback<ChatListModel, Boolean> mOnItemCheckedChangeListener;
    /**
     * Public; a no-op bridge replaces a null configure, so cards can call onAction without a null
     * check.
     */
    public ChatListConfig mListBridge;

    /**
     * Set by other code to keep the keyboard open for the next finger lift only;
     * dispatchTouchEvent resets it on that lift.
     */
    public boolean mQuitHidingInput = false;

    public WaChatListView(Context context) {
        this(context, null);
    }

    public WaChatListView(Context context, ChatListConfig configure) {
        super(context);

        // mTotalTypes is created by its field initializer before this body runs, so initTypeArray
        // can fill it. Because it is protected, a subclass can override it to change the table.
        initTypeArray();

        if (configure == null) {
            mListBridge = new ChatListConfig() {
                @Override
                public void onAction(int eventCode, Object param) {

                }
            };
        } else {
            mListBridge = configure;
        }

        setClipChildren(false);

        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging or flinging pauses Glide requests for this view's context, and they
                // restart only when the state returns to IDLE.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(getContext()).resumeRequests();
                } else {
                    Glide.with(getContext()).pauseRequests();
                }
            }
        });
    }

    /**
     * Both getItemType methods return the first match and fall back to index 0, the "news" card,
     * so entry order matters.
     */
    protected ArrayList<ItemType> mTotalTypes = new ArrayList<>();

    protected void initTypeArray() {
        // Ids need not be contiguous (11, 12, 15 and 20 are skipped), but they must be unique
        // because getItemType(int) returns the first entry with a given id.
        mTotalTypes.add(new ItemType("news", 0, WaChatNewsCard.class));
        mTotalTypes.add(new ItemType("image", 1, WaImagesCard.class));
        mTotalTypes.add(new ItemType("text", 2, WaChatTextCard.class));
        mTotalTypes.add(new ItemType("video", 3, WaVideoCard.class));
        mTotalTypes.add(new ItemType("audio", 4, WaAudioCard.class));
        mTotalTypes.add(new ItemType("webview", 5, WaWebViewCard.class));
        mTotalTypes.add(new ItemType("full_webview", 6, WaFullWebViewCard.class));
        mTotalTypes.add(new ItemType("time", 7, WaTimeCard.class));
        mTotalTypes.add(new ItemType("request", 8, WaRequestCard.class));
        mTotalTypes.add(new ItemType("new_line", 9, WaNewLineCard.class));
        mTotalTypes.add(new ItemType("response", 10, WaRespondCard.class));
        mTotalTypes.add(new ItemType("request_image", 13, WaRequestImageCard.class));
        mTotalTypes.add(new ItemType("multi_image", 14, WaMultiImageCard.class));
        mTotalTypes.add(new ItemType("padding", 16, WaPaddingCard.class));
        mTotalTypes.add(new ItemType("notification", 17, WaNotificationCard.class));
        mTotalTypes.add(new ItemType("request_upload_image", 18, WaUploadImagesCard.class));
        mTotalTypes.add(new ItemType("free_style", 19, WaFreeStyleCard.class));
        mTotalTypes.add(new ItemType("action", 21, WaActionCard.class));
    }

    @Override
    protected WaBaseRecycleItem<ChatListModel> getItemView(ViewGroup viewGroup, int viewType) {
        // viewType comes from getViewType, so it maps back to the same ItemType the model's type
        // string chose.
        ItemType type = getItemType(viewType);
        // convertToView returns null if the card class has no public Context constructor or
        // construction throws.
        return (WaBaseRecycleItem<ChatListModel>) convertToView(type.viewClass, viewGroup.getContext());
    }

    @Override
    protected List<ChatListModel> getModelList() {
         return mList;
    }

    @Override
    protected int getViewType(int position) {
        ChatListModel model = mAdapter.get(position);
        String type = model.getType();
        // An unknown or null type matches no entry, since equals(null) is false, and renders as
        // the "news" card.
        ItemType item = getItemType(type);

        return item.typeId;
    }

    @Override
    protected void onBeforeBindModel(ChatListModel chatListModel, MHolder holder) {
        // The index is looked up at every bind, so it follows insertions and removals made since
        // the card was last bound.
        chatListModel.position = mAdapter.indexOf(chatListModel);
        // The cast needs every registered card class to be a WaChatBasicCard.
        WaChatBasicCard item = (WaChatBasicCard) holder.getItem();
        item.setListBridge(mListBridge);
        item.setOnAvatarClickListener(mOnAvatarClickListener);
    }

    public ChatListConfig getListBridge() {
        return mListBridge;
    }

    public void setOnAvatarClickListener(ResultCallback<String> onAvatarClickListener) {
        mOnAvatarClickListener = onAvatarClickListener;
    }

    public boolean mIsTouched;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // mIsTouched is true from DOWN through MOVE and false after UP or CANCEL; other actions
        // leave it unchanged.
        switch (ev.getAction()) {
            case  MotionEvent.ACTION_DOWN:
            case  MotionEvent.ACTION_MOVE:
                mIsTouched = true;
                break;

            case  MotionEvent.ACTION_UP:
            case  MotionEvent.ACTION_CANCEL:
                mIsTouched = false;
                break;
        }

        // Only UP, not CANCEL, hides the keyboard or uses up the one-time skip.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mQuitHidingInput) {
                mQuitHidingInput = false;
            } else {
                TalkUiManager.getInstance().hideKeyboard();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    protected ItemType getItemType(String type) {
        Iterator<ItemType> itemTypeIterator = mTotalTypes.iterator();
        while (itemTypeIterator.hasNext()) {
            ItemType item = itemTypeIterator.next();
            if (item.typeName.equals(type)) {
                return item;
            }
        }

        return mTotalTypes.get(0);
    }

    protected ItemType getItemType(int viewType) {
        Iterator<ItemType> itemTypeIterator = mTotalTypes.iterator();
        while (itemTypeIterator.hasNext()) {
            ItemType item = itemTypeIterator.next();
            if (item.typeId == viewType) {
                return item;
            }
        }

        return mTotalTypes.get(0);
    }

    protected <T> T convertToView(Class<T> clazz, Context context) {
        try {
            // getConstructor finds only a public constructor taking exactly a Context; exceptions
            // thrown inside it arrive wrapped as InvocationTargetException.
            Constructor constructor = clazz.getConstructor(Context.class);
            return (T) constructor.newInstance(context);
        } catch (InvocationTargetException e) {
            Logger2.error("alex +++ exception " + e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Logger2.error("alex +++ exception " + e);
            e.printStackTrace();
        } catch (InstantiationException e) {
            Logger2.error("alex +++ exception " + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Logger2.error("alex +++ exception " + e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Ties together a ChatListModel type string, a RecyclerView view-type id and the card class
     * built for it.
     */
    public class ItemType {
        public ItemType(String typeName, int typeId, Class viewClass) {
            this.typeName = typeName;
            this.typeId = typeId;
            this.viewClass = viewClass;
        }

        public final String typeName;
        public final int typeId;
        public final Class viewClass;
    }

    public void stopPlay() {
        // Only children attached at this moment are reached; cards already recycled off screen are
        // not stopped here.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof MediaControl) {
                ((MediaControl) view).stop();
            }
        }
    }

    public void startPlay() {
        // startPlay does nothing when GroupSettings is disabled, while stopPlay has no such check.
        // WaAudioCard's play is empty, so audio cards respond only to stopPlay.
        if (!GroupSettings.getInstance().isEnabled()) {
            return;
        }

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof MediaControl) {
                ((MediaControl) view).play();
            }
        }
    }
}
