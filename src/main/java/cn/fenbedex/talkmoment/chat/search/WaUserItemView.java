/*
 * A row for one WaUserInfoModel: a round 40dp avatar, the nickname, and a UserBadgeView placed
 * right after the name. Height is the avatar plus 10dp above and below, 60dp in all.
 * setUserInfoModel keeps the model so a tap opens that user's fans group through ProfileApi.
 */
package cn.fenbedex.talkmoment.chat.search;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.UserBadgeView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import unnamed.UiUtils;
import unnamed.ClickGuard;
import unnamed.CircleCropTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class WaUserItemView extends WaBaseRecycleItem<WaUserInfoModel> {
    private ImageView mAvatarView;
    private TextView mNameView;
    private UserBadgeView mUserInfoView;
    protected int mPaddingTop;
    private WaUserInfoModel mUserInfoModel;
    protected int mAvatarSize;
    protected int mPaddingX;
    protected int mPaddingRight;

    public WaUserItemView(@NonNull Context context) {
        super(context);
        this.setBackgroundColor( 0xffffffff );
        mAvatarSize = UiUtils.dpToPx( 40 );
        mPaddingTop = UiUtils.dpToPx( 10 );
        mPaddingX = UiUtils.dpToPx( 12 );
        mPaddingRight = UiUtils.dpToPx( 12 );
        mAvatarView = new ImageView( getContext() );
        this.addView( mAvatarView );
        mNameView = new TextView( context );
        mNameView.setTextSize( 16 );
        mNameView.setTextColor( 0xff424242 );
        this.addView( mNameView );

        mUserInfoView = new UserBadgeView( context );
        this.addView( mUserInfoView );
        this.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Uses the model from the latest setUserInfoModel call.
                ProfileApi.openFansGroup( getContext(), mUserInfoModel.getUserId() );
            }
        } );
    }

    @Override
    protected void onModelChanged(WaUserInfoModel model) {
        setUserInfoModel( model );
    }

    public void setUserInfoModel(WaUserInfoModel model) {
        mUserInfoModel = model;
        mNameView.setText( model.getNickName() );
        mNameView.requestLayout();
        mUserInfoView.setData( model );
        // Name and badge are already set by this point; only the avatar load is skipped for a
        // destroyed context.
        if( ClickGuard.isContextDestroyed( this.getContext() ) ) {
            return;
        }
        Glide.with(getContext())
                .load( model.getAvatar() )
                .apply( new RequestOptions().diskCacheStrategy( DiskCacheStrategy.ALL ).transform(
                        new CircleCropTransformation( WaApplication.appContext, mAvatarSize ) ) )
                .into( mAvatarView );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidth = MeasureSpec.getSize( widthMeasureSpec );
        UiUtils.measureExact( mAvatarView, mAvatarSize, mAvatarSize );
        mUserInfoView.measure( 0, 0 );
        // The name may use what is left after the badge, two 12dp paddings, the avatar and the
        // default padding, e.g. 1080 - 150 - 72 - 120 - p px at 3x density. AT_MOST lets short
        // names stay narrow so the badge follows them closely.
        int nameWidth = mWidth - mUserInfoView.getMeasuredWidth() - mPaddingX * 2 - mAvatarSize - UiUtils.getDefaultPadding();
        mNameView.measure( MeasureSpec.makeMeasureSpec( nameWidth, MeasureSpec.AT_MOST ), 0 );
        this.setMeasuredDimension( mWidth, mAvatarSize + mPaddingTop * 2 );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padding = UiUtils.getDefaultPadding();
        UiUtils.alignVertically( mAvatarView, this, padding );
        // The name starts after the avatar plus a 12dp gap. The badge is then placed at the name's
        // right edge, so the name must be laid out first.
        UiUtils.alignVertically( mNameView, this, padding + ( mAvatarSize + mPaddingX ) );
        UiUtils.alignVertically( mUserInfoView, this, mNameView.getRight() );
    }
}
