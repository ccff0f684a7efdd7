/*
 * Keeps up to ten recently viewed groups as one JSON array string in a preference store, newest
 * first, and shows them in a horizontal list. The constructor reads that string once and fills the
 * adapter. addRecent moves or inserts a group at the front and trims the list to ten. updateRecent
 * patches the avatar and name of an entry in place. parseGroup and toJson share the same key
 * names, so these must change together.
 */
package cn.fenbedex.talkmoment.chat.search;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.card_feature.talk.BadgeView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PreferenceStore;
import unnamed.UiUtils;
import unnamed.ClickGuard;
import unnamed.ThemeModel;
import unnamed.StringUtils;

public class WaRecentViewedArea extends FrameLayout {

    protected WaRecentViewedArea( Context context ) {
        super( context );

        recyclerView = new RecentViewedRecycleView( this, context );
        this.addView( recyclerView );
        bottomView = new View( context );
        this.addView( bottomView );

        // Shows the stored list, newest first, as addRecent keeps it.
        String raw = getPreferences( context ).getString();
        // A missing or non-JSON value leaves the list empty.
        if( !raw.isEmpty() && ClickGuard.isJson( raw ) ) {
            try {
                JSONArray array = new JSONArray( raw );
                List<FansGroup> groups = new ArrayList<>();
                for( int i = 0; i < array.length(); i++ ) {
                    groups.add( parseGroup( array.optJSONObject( i ) ) );
                }
                recyclerView.mRecycleView.getAdapter().replaceWith( groups );
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidth = MeasureSpec.getSize( widthMeasureSpec );
        int mHeight = MeasureSpec.getSize( heightMeasureSpec );

        // The recycler picks its own height. The area adds a 12dp bottom view and 8dp more, e.g. a
        // 76dp list gives 96dp with the bottom view starting at 84dp, so the 8dp gap lies between
        // list and bottom view.
        UiUtils.measureExact( recyclerView, mWidth, 0);
        UiUtils.measureExact( bottomView, mWidth, UiUtils.dpToPx( 12 ) );

        this.setMeasuredDimension( mWidth, recyclerView.getMeasuredHeight() + bottomView.getMeasuredHeight() + UiUtils.dpToPx( 8 ) );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt( recyclerView, 0, 0 );
        UiUtils.layoutAt( bottomView, 0, getMeasuredHeight() - bottomView.getMeasuredHeight() );
    }

    private WaHorizonalRecycleView<FansGroup, ?> recyclerView;
    private View bottomView;

    /**
     * An inner (non-static) class so RecentViewedRecycleView can create it through the area
     * instance. Each cell is a fixed 70 x 76dp.
     */
    class ItemView extends WaBaseRecycleItem<FansGroup> {
        public ItemView(@NonNull Context context) {
            super( context );

            mAvatar = new AvatarView( context );
            this.addView( mAvatar );

            mNumView = new BadgeView( context );
            this.addView( mNumView );

            mName = new TextView( context );
            mName.setTextColor( 0xff808080 );
            mName.setTextSize( 14 );
            mName.setSingleLine();
            mName.setEllipsize( TextUtils.TruncateAt.END );
            mName.setGravity( Gravity.CENTER );
            this.addView( mName );

            this.setOnItemClickListener( new WaRecycleView.OnItemClickListener<FansGroup>() {
                @Override
                public void onItemClick(FansGroup model, View v) {
                    // Tapping a cell opens the group by the id stored in the recent list.
                    FansGroupManager.getInstance().openGroupByIdDefault( ItemView.this.getContext(), model.groupId );
                }
            } );
        }

        @Override
        protected void onModelChanged( FansGroup model ) {
            mAvatar.loadAvatar( model.avatar, mAvatarSize );
            mAvatar.setBorderColor( model.themeModel.getBgColor(), model.themeModel.getHighlightColor() );
            // status carries the stored unread count and is shown as the badge number.
            mNumView.setNum( model.status );
            mName.setText( model.name );
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            UiUtils.measureSquare( mAvatar, mAvatarSize );
            mNumView.measure( 0, 0 );
            // The name spans the full cell width exactly, with its height left to the text.
            mName.measure( MeasureSpec.makeMeasureSpec( mWidth, MeasureSpec.EXACTLY ), 0 );
            this.setMeasuredDimension( mWidth, mHeight );
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The avatar sits 2dp from the top, the badge is pinned to the avatar's top right
            // corner, and the name is placed at the cell's bottom.
            UiUtils.alignHorizontally( mAvatar, this, UiUtils.dpToPxRounded( 2 ) );
            UiUtils.layoutAt( mNumView, mAvatar.getRight() - mNumView.getMeasuredWidth(), 0 );
            UiUtils.alignHorizontally( mName, this, getMeasuredHeight() - mName.getMeasuredHeight() );
        }

        int mWidth = UiUtils.dpToPxRounded( 70 );
        int mHeight = UiUtils.dpToPxRounded( 76 );
        int mAvatarSize = UiUtils.dpToPxRounded( 50 );
        private AvatarView mAvatar;
        private BadgeView mNumView;
        private TextView mName;//名称
    }

    public static PreferenceStore getPreferences( Context context ) {
        // Each call builds a new store over the same name, so the constructor, addRecent and
        // updateRecent all share the stored string through it.
        return new PreferenceStore( context, "sp_recent_viewed_group", 0, "" );
    }

    /**
     * The optString and optInt calls give "" and 0 for missing keys, so an entry without colours
     * gets 0 for both.
     */
    public static FansGroup parseGroup( JSONObject object ) {
        FansGroup mGroup = new FansGroup();
        mGroup.groupId = object.optString( "group" );
        mGroup.avatar = object.optString( "avatar" );
        mGroup.status = object.optInt( "unreadCount" );
        mGroup.name = object.optString( "name" );
        mGroup.themeModel = new ThemeModel();
        mGroup.themeModel.setBgColor( object.optInt( "bgColor" ) );
        mGroup.themeModel.setHighlightColor( object.optInt( "highLightColor" ) );
        return mGroup;
    }

    /**
     * Writes the same six keys parseGroup reads, and returns null if any put fails.
     */
    public static JSONObject toJson( FansGroup group ) {
        JSONObject object = new JSONObject();
        try {
            object.put( "group", group.groupId );
            object.put( "avatar", group.avatar );
            object.put( "unreadCount", group.status );
            object.put( "bgColor", group.themeModel.getBgColor() );
            object.put( "highLightColor", group.themeModel.getHighlightColor() );
            object.put( "name", group.name );
            return object;
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Example: stored [A,B,C] and adding B gives [B,A,C]. With ten stored and a new group, eleven
     * are built and the last (oldest) is dropped. A stored string that fails to parse returns
     * without saving.
     */
    public static void addRecent( Context context, FansGroup group ) {
        PreferenceStore store = getPreferences( context );
        String raw = store.getString();
        JSONArray array = null;
        if( raw.isEmpty() || !ClickGuard.isJson( raw ) ) {
            array = new JSONArray();
        } else {
            try {
                array = new JSONArray( raw );
            } catch ( JSONException e ) {
                e.printStackTrace();
                return;
            }
        }

        List<JSONObject> all = new ArrayList<>();
        for( int i = 0; i < array.length(); i++ ) {
            // Entries are matched by their "group" id, so an existing entry for this group is
            // dropped and re-added fresh at the front.
            if( !array.optJSONObject( i ).optString( "group" ).equals( group.groupId ) ) {
                all.add( array.optJSONObject( i ) );
            }
        }

        all.add( 0, toJson( group ) );
        JSONArray sum = new JSONArray();
        for( int i = 0; i < Math.min( all.size(), 10 ); i++ ) {
            sum.put( all.get( i ) );
        }
        store.saveValue( sum.toString() );
    }

    /**
     * Only a non-empty avatar or name overwrites the stored one. Unread count, colours and order
     * are kept, and nothing is saved if the id is not found. target stays set to the last parsed
     * entry even when no id matches, so the position check is what prevents a write.
     */
    public static void updateRecent( Context context, FansGroup group ) {
        PreferenceStore store = getPreferences( context );
        String raw = store.getString();
        FansGroup target = null;
        int position = -1;
        if( raw.isEmpty() || !ClickGuard.isJson( raw ) ) {
            return;
        } else {
            try {
                JSONArray array = new JSONArray( raw );
                for( int i = 0; i < array.length(); i++ ) {
                    target = parseGroup( array.optJSONObject( i ) );
                    if( group.groupId.equals( target.groupId ) ) {
                        if( StringUtils.isNotEmpty( group.avatar ) ) {
                            target.avatar = group.avatar;
                        }
                        if( StringUtils.isNotEmpty( group.name ) ) {
                            target.name = group.name;
                        }
                        position = i;
                        break;
                    }
                }

                if( target != null && position >= 0 ) {
                    array.put( position, toJson( target ) );
                    store.saveValue( array.toString() );
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
    }
}
