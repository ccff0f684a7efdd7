/*
 * Recycler list for the group stream that picks a card class for each item from its sortOrder
 * number and builds it by reflection. Before each bind it stores the item's adapter index on the
 * model and gives the card the shared ListBridge; when the caller passes no bridge a no-op one is
 * created, so cards get a non-null bridge from this view. It also tracks whether a finger is down,
 * hides the keyboard on each touch down, and stops or starts media in the child views currently
 * attached.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.media.MediaControl;
import cn.fenbedex.talkmoment.framework.media.MediaPlayerListener;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.GroupSettings;

public class WaGroupStreamListView extends WaRecycleView<GroupCardData> {
    private ArrayList<GroupCardData> mList = new ArrayList<GroupCardData>();
    /**
     * True from DOWN or MOVE until UP or CANCEL.
     */
    public boolean mIsTouched;

    public ListBridge mListBridge;
    private ResultCallback<String> mOnAvatarClickListener;
    /**
     * View type number to card class; each class is built through a public constructor taking a
     * single Context.
     */
    private HashMap<Integer, Class> mTypeMap = new HashMap<Integer, Class>();

    private FlaggedResultCallback<GroupCardData, Boolean> mOnItemCheckedChangeListener;

    public WaGroupStreamListView(Context context) {
        this(context, null);
    }

    public WaGroupStreamListView(Context context, ListBridge bridge) {
        super(context);
        initTypeArray();

        if(bridge == null) {
            mListBridge = new ListBridge() {
                @Override
                public void dispatchEvent(int type, Object obj) {

                }
            };
        } else {
            mListBridge = bridge;
        }

        setClipChildren(false);
    }

    /**
     * The keys are the values getViewType reads from GroupCardData.sortOrder, so only 0, 1 and 2
     * produce cards.
     */
    protected void initTypeArray() {
        mTypeMap.put(0, WaGroupStreamCombinationCard.class);
        mTypeMap.put(1, WaGroupStreamRecommendGroupView.class);
        mTypeMap.put(2, WaGroupStreamBannerCard.class);
    }

    @Override
    protected WaBaseRecycleItem<GroupCardData> getItemView(ViewGroup parent, int viewType) {
        // An unmapped view type returns null instead of a card, as does a class whose reflective
        // construction fails.
        Class clazz = mTypeMap.get(viewType);
        if (clazz == null) {
            return null;
        }

        return (WaBaseRecycleItem) convertToView(clazz, parent.getContext());
    }

    @Override
    protected List<GroupCardData> getModelList() {
        return mList;
    }


    @Override
    protected int getViewType(int index) {
        // The view type is the model's sortOrder, which must be one of the keys registered in
        // initTypeArray.
        return mAdapter.get(index).sortOrder;
    }


    @Override
    protected void onBeforeBindModel(final GroupCardData model,
                                     final WaRecycleView<GroupCardData>.MHolder holder) {
        // itemCount receives the model's adapter position, e.g. 3 for the fourth item; the cast
        // requires every mapped card class to extend WaGroupStreamBasicCard.
        model.itemCount = mAdapter.indexOf(model);
        ((WaGroupStreamBasicCard) holder.getItem()).setStreamListBridge(mListBridge);
    }


    public ListBridge getListBridge() {
        return mListBridge;
    }

    public void setOnAvatarClickListener(ResultCallback<String> listener) {
        mOnAvatarClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mIsTouched = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsTouched = false;
        }

        // Each DOWN hides the keyboard before the event reaches the cards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            TalkUiManager.getInstance().hideKeyboard();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Looks up the constructor taking a Context; any reflection failure is logged and yields null,
     * which getItemView passes on.
     */
    private<T> T convertToView(Class<T> cls , Context c){
        try {
            return cls.getConstructor(Context.class).newInstance(c);
        } catch (InvocationTargetException e) {
            Logger2.log("yang +++ exception "+e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Logger2.log("yang +++ exception "+e);
            e.printStackTrace();
        } catch (InstantiationException e) {
            Logger2.log("yang +++ exception "+e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Logger2.log("yang +++ exception "+e);
            e.printStackTrace();
        }
        return null ;
    }

    /**
     * Only children currently attached as views are reached; cards outside the view hierarchy are
     * not stopped.
     */
    public void stopPlay() {
        for(int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if(v instanceof  MediaControl) {
                ((MediaControl) v).stop();
            }
        }
    }

    public void startVideo() {
        // Does nothing when GroupSettings is disabled; otherwise calls play on each attached child
        // implementing MediaPlayerListener.
        if(!GroupSettings.getInstance().isEnabled()) return;

        for(int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if(v instanceof  MediaPlayerListener) {
                ((MediaPlayerListener)v).play();
            }
        }
    }
}
