/*
 * A fixed 76dp row for one ChatSearchUserModel, with a round 44dp avatar on the left, the nickname
 * at the top and the signature at the bottom. When the model has no nickname, onModelChanged loads
 * the profile through UserManager and posts setData to TalkUiManager. Otherwise it calls setData
 * with the model's own fields. setData swaps in a default avatar and a placeholder signature for
 * empty values, and does nothing once the context is destroyed.
 */
package cn.fenbedex.talkmoment.chat.search;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.UserProfile;
import unnamed.UiUtils;
import unnamed.ClickGuard;
import unnamed.CircleCropTransformation;
import unnamed.UserManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class WaChatSearchResultUserItem extends WaBaseRecycleItem<ChatSearchUserModel> {
    private int mHeight = UiUtils.dpToPx( 76 );
    private int mIconSize = UiUtils.dpToPx( 44 );
    private int mIconX = UiUtils.dpToPx( 12 );
    private int mOffSetY = UiUtils.dpToPx( 16 );
    /**
     * Text starts after the icon: 12dp left margin + 44dp icon + 12dp gap = 68dp.
     */
    private int mTextViewX = UiUtils.dpToPx( 68 );
    private int mNameHeight = UiUtils.dpToPx( 22 );
    private int mDescHeight = UiUtils.dpToPx( 17 );
    private int mTextWidth = UiUtils.dpToPx( 180 );

    private ImageView mIconView;
    private TextView mNickNameText;
    private TextView mDescText;

    public WaChatSearchResultUserItem(@NonNull Context context) {
        super(context);
        setBackgroundColor( 0xffffffff );

        mIconView = new ImageView( context );
        addView( mIconView );
        mNickNameText = new TextView( context );
        mNickNameText.setTextSize( 16.0f );
        mNickNameText.setLines( 1 );
        mNickNameText.setTextColor( 0xff424242 );
        addView( mNickNameText );
        mDescText = new TextView( context );
        mDescText.setTextSize( 12.0f );
        mDescText.setLines( 1 );
        mDescText.setTextColor( 0xffa6a6a6 );
        addView( mDescText );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidth = MeasureSpec.getSize( widthMeasureSpec );

        UiUtils.measureExact( mIconView, mIconSize, mIconSize );
        UiUtils.measureExact( mNickNameText, mTextWidth, mNameHeight );
        UiUtils.measureExact( mDescText, mTextWidth, mDescHeight );

        // The height spec is ignored; every row is exactly mHeight tall.
        this.setMeasuredDimension( mWidth, mHeight );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int iconX = mIconX;
        int iconY = mOffSetY;
        UiUtils.layoutAt( mIconView, iconX, iconY );
        int nickX = mTextViewX;
        int nickY = mOffSetY;
        UiUtils.layoutAt( mNickNameText, nickX, nickY );
        int descX = mTextViewX;
        // The description top is 76 - 16 - 17 = 43dp, so its bottom sits 16dp above the row
        // bottom, mirroring the 16dp top offset of the nickname.
        int descY = mHeight - mOffSetY - mDescHeight;
        UiUtils.layoutAt( mDescText, descX, descY );
    }

    @Override
    protected void onModelChanged( ChatSearchUserModel model ) {
        // A null or empty nickname marks the model as incomplete, so profile data is fetched
        // instead of shown.
        if( model.getNickName() == null || model.getNickName().length() == 0 ) {
            UserManager.loadUserBot( this.getContext(), model.getUserId(), this, new UserManager.BotCallback() {
                @Override
                public void onLoaded( final UserProfile user ) {
                    // Views are touched only inside the task posted to TalkUiManager, not directly
                    // in the load callback.
                    TalkUiManager.getInstance().post( new BaseTask() {
                        @Override
                        public void execute() {
                            setData( user.getAvatar(), user.getDisplayName(), user.getDescription() );
                        }
                    } );
                }
            } );
        } else {
            setData( model.getAvatar(), model.getNickName(), model.getSignature() );
        }
    }

    private void setData( String avatar, String nickName, String signature ) {
        // An empty avatar string is replaced by a fixed default image address.
        if( avatar.equals( "" ) ) {
            avatar = "http://image.example/avatar/avatardefault_avatar.png";
        }

        // Glide refuses requests for a destroyed activity. This early return also skips setting
        // both texts.
        if( ClickGuard.isContextDestroyed( getContext() ) ) {
            return;
        }
        // The image is circle-cropped to the icon size, and with DiskCacheStrategy.ALL both source
        // and transformed results are cached on disk.
        Glide.with( this.getContext() )
                .load( avatar )
                .apply( new RequestOptions().diskCacheStrategy( DiskCacheStrategy.ALL ).transform(
                        new CircleCropTransformation( WaApplication.appContext, mIconSize ) ) )
                .into( mIconView );
        mNickNameText.setText( nickName );
        // An empty signature shows a fixed placeholder line instead of a blank second row.
        if( signature.length() == 0 ) {
            signature = "本宝宝还没想好个性的签名";
        }
        mDescText.setText( signature );
    }
}
