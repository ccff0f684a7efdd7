/*
 * A row that shows the typed text as a group name, with the default group avatar and a fixed "no
 * introduction yet" line. A debounced tap first requires a login, then asks FansGroupManager to
 * create a group with that name. On success the new group is opened, optionally after adding it to
 * quick join; a null result shows a network-error toast. setModel can replace the shown and used
 * name with a non-empty model name; onModelChanged does nothing.
 */
package cn.fenbedex.talkmoment.chat.search;

import unnamed.StringUtils;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fans.detail.AvatarHeaderView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import unnamed.UiUtils;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class WaGroupSearchEmptyView extends WaBaseRecycleItem<FansGroup> {
    private String mCurrentText;
    private AvatarHeaderView mContentItem;
    private int mPadding;
    private int mBtnWidth;
    private int mBtnHeight;

    public WaGroupSearchEmptyView(@NonNull Context context, String currentText ) {
        super(context);
        mCurrentText = currentText;
        setBackgroundColor( 0xffffffff );
        mPadding = UiUtils.dpToPx( 16 );
        mBtnWidth = UiUtils.dpToPx( 80 );
        mBtnHeight = UiUtils.dpToPx( 28 );

        mContentItem = new AvatarHeaderView( context, true );
        mContentItem.avatarView.setImageResource( R.drawable.fansgroup_default_avatar );
        mContentItem.nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        mContentItem.nameText.setText( mCurrentText );
        mContentItem.infoText.setText( "这个圈子还没有简介" );
        addView( mContentItem );
        setOnClickListener( new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View view) {
                // If ensureLoggedIn returns false, the tap does nothing.
                if( UserManager.getInstance().ensureLoggedIn() ) {
                    // mCurrentText is read at tap time, so a name set later through setModel is
                    // the one created.
                    FansGroupManager.getInstance().createNamedGroup( mCurrentText, new FlaggedResultCallback<FansGroup, Boolean>() {
                        @Override
                        public void onResult( FansGroup result, Boolean appendQuickJoin) {
                            if( result == null ) {
                                TalkUiManager.getInstance().showRedToast( "网络错误，请稍后重试~" );
                            } else {
                                // The callback's flag decides whether the new group is added to
                                // quick join before it is opened.
                                if (appendQuickJoin) {
                                    FansGroupManager.getInstance().addQuickJoin(result.groupId);
                                }
                                FansGroupManager.getInstance().openGroupByIdDefault( WaGroupSearchEmptyView.this.getContext(), result.groupId );
                            }
                        }
                    } );
                }
            }
        } );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize( widthMeasureSpec );
        // The content is kept clear of a button-width strip plus padding on the right, e.g. 1080
        // px at 3x density leaves 1080 - 240 - 48 = 792 px. A height of 0 lets the content pick
        // its height, and the row follows it.
        UiUtils.measureExact( mContentItem, width - mBtnWidth - mPadding, 0 );

        this.setMeasuredDimension( width, mContentItem.getMeasuredHeight() );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt( mContentItem, 0, 0 );
    }

    @Override
    public void setModel( FansGroup model ) {
        super.setModel( model );
        // Empty model names are ignored, so the constructor text stays in place.
        if( !StringUtils.isEmpty( model.name ) ) {
            mCurrentText = model.name;
            mContentItem.nameText.setText( model.name );
        }
    }

    @Override
    protected void onModelChanged(FansGroup model) {

    }
}
