/*
 * Draws a fixed-height search row that shows either a search icon or a row of chosen group
 * avatars, followed by a single-line text input. Each keystroke restarts a 300 ms delayed task, so
 * the search callback receives the input text only after typing pauses. Tapping an avatar removes
 * it and hands its group to the group callback. addAvatar, removeAvatar and clearAvatars keep the
 * avatars list, the child views and the icon visibility in step, and onMeasure and onLayout read
 * that list to shrink the input and place it after the last avatar.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import com.bumptech.glide.Glide;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class FansGroupSearchBar extends FrameLayout
{

    private ImageView searchIcon;
    private EditText searchInput;
    /**
     * A single shared instance, so removeCallbacks can cancel a pending run; it reads the input
     * text when it runs, not at the keystroke that scheduled it.
     */
    private Runnable searchTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The string callback carries results: the first argument is null and the second is
            // the current query, which can be empty after the user clears the field.
            searchCallback.onError( null, searchInput.getText().toString() );
        }
    };

    /**
     * Avatar views in display order; each carries its FansGroup under the bind_object tag, which
     * removeAvatar and the click handler cast back to match and report groups.
     */
    private ArrayList<ImageView> avatars = new ArrayList<>();
    private int barHeight;
    private View borderView;
    private boolean isInPublish = false;
    private ArgErrorCallback<String> searchCallback;
    private ArgErrorCallback<FansGroup> groupCallback;

    public FansGroupSearchBar( Context context, ArgErrorCallback<String> callback, ArgErrorCallback<FansGroup> callback2 )
    {
        super( context );
        searchCallback = callback;
        groupCallback = callback2;

        // The height is fixed at 48 dp whatever height spec onMeasure receives.
        barHeight = UiUtils.dpToPxRounded( 48 );

        borderView = new View( getContext() );
        borderView.setBackgroundColor( 0xfff1f3f5 );
        // Stays hidden until setIsInPublish(true) shows it as a 1 dp line across the top.
        borderView.setVisibility( View.GONE );
        addView( borderView );

        searchIcon = new ImageView( getContext() );
        searchIcon.setImageResource( R.drawable.search_icon );
        addView( searchIcon );

        searchInput = new EditText( getContext() );
        searchInput.setHint( "搜索圈子" );
        searchInput.setBackgroundColor( Color.TRANSPARENT );
        searchInput.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
        searchInput.setTextColor( 0xff424242 );
        searchInput.setTextSize( 15 );
        searchInput.setHintTextColor( 0xffA6A6A6 );
        searchInput.setPadding( 0, 0, 0, 0 );
        searchInput.setSingleLine();
        searchInput.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i2, int i3 )
            {
            }

            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i2, int i3 )
            {
                // debounce the search while the user is typing
                removeCallbacks( searchTask );
                // Example: typing "a" then "b" quickly schedules a run at "a", cancels it at "b",
                // and only the run 300 ms after "b" fires, with "ab".
                postDelayed( searchTask, 300 );
            }

            @Override
            public void afterTextChanged( Editable editable )
            {

            }
        } );
        addView( searchInput );

    }

    public void setIsInPublish( boolean is )
    {
        isInPublish = is;
        // Passing false only updates the flag; it does not hide the border or undo the white
        // background set by an earlier true.
        if( isInPublish )
        {
            borderView.setVisibility( View.VISIBLE );
            setBackgroundColor( Color.WHITE );
        }
    }

    public void addAvatar( FansGroup group )
    {
        final ImageView avatar = new AvatarView( getContext() );
        avatar.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Reads the group back from the tag, so the click reports whatever group the view
                // was bound to when it was added.
                FansGroup group = (FansGroup) avatar.getTag( R.id.bind_object );
                // The avatar is removed before the callback, so the bar already reflects the
                // change when the listener runs.
                removeAvatar( group );
                groupCallback.onError( null, group );
            }
        } );

        // The "random" id gets a fixed drawable with no border instead of a loaded avatar; other
        // ids load group.avatar at 24 dp.
        if( group.groupId.equals( "random" ) )
        {
            Glide.with( getContext() ).load( R.drawable.ic_drift_bottle ).into( avatar );
            ( (AvatarView) avatar ).setShowBorder( false );
        } else
        {

            ( (AvatarView) avatar ).loadAvatar( group.avatar, UiUtils.dpToPxRounded( 24 ) );
        }

        ( (AvatarView) avatar ).setBorderColor( group.themeModel.getBgColor(), group.themeModel.getHighlightColor() );
        // removeAvatar and the click handler both cast this tag back to FansGroup, so it must be
        // set before the view is added.
        avatar.setTag( R.id.bind_object, group );
        addView( avatar );
        avatars.add( avatar );

        // Any avatar hides the search icon; it reappears only when the list becomes empty again.
        searchIcon.setVisibility( View.GONE );
    }

    public void removeAvatar( FansGroup group )
    {
        for( int i = 0; i < avatars.size(); i++ )
        {
            ImageView view = avatars.get( i );
            FansGroup group2 = (FansGroup) view.getTag( R.id.bind_object );
            // Matches by groupId, so a different FansGroup object with the same id still removes
            // the view; only the first match goes, and an unknown id leaves the list unchanged.
            if( group2.groupId.equals( group.groupId ) )
            {
                removeView( view );
                avatars.remove( view );
                break;
            }
        }

        if( avatars.size() == 0 )
        {
            searchIcon.setVisibility( View.VISIBLE );
        }
    }

    public void clearAvatars()
    {
        // The views are detached first and the list is cleared afterwards; clearing first would
        // leave the views attached.
        for( int i = 0; i < avatars.size(); i++ )
        {
            removeView( avatars.get( i ) );
        }
        avatars.clear();

        searchIcon.setVisibility( View.VISIBLE );
    }


    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int parentWidth = MeasureSpec.getSize( widthMeasureSpec );
        int parentHeight = barHeight;

        UiUtils.measureExact( borderView, parentWidth, UiUtils.dpToPxRounded( 1 ) );
        UiUtils.measureSquare( searchIcon, UiUtils.getDefaultPadding() );
        // The default input width, used when there are no avatars: the full width minus three
        // default paddings for the icon and its gaps.
        UiUtils.measureExact( searchInput, parentWidth - UiUtils.getDefaultPadding() * 3, UiUtils.dpToPx( 22 ) );

        for( int i = 0; i < avatars.size(); i++ )
        {
            ImageView view = avatars.get( i );
            UiUtils.measureSquare( view, UiUtils.dpToPxRounded( 24 ) );
        }

        if( avatars.size() > 0 )
        {
            // With n avatars, the input gets what is left after two paddings, an 8 dp gap, n
            // avatars of 24 dp and n-1 gaps of 4 dp. Example at 360 px, density 1, n = 2, padding
            // p: 360 - 2p - 8 - 48 - 4 = 300 - 2p.
            int width = parentWidth - UiUtils.getDefaultPadding() * 2 - UiUtils.dpToPxRounded( 8 ) - ( avatars.size() * UiUtils.dpToPxRounded( 24 ) ) - ( ( avatars.size() - 1 ) * UiUtils.dpToPxRounded( 4 ) );
            UiUtils.measureExact( searchInput, width, UiUtils.dpToPx( 22 ) );
        }
        setMeasuredDimension( parentWidth, parentHeight );
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom )
    {
        UiUtils.layoutAt( borderView, 0, 0 );

        if( avatars.size() == 0 )
        {
            int startX = UiUtils.getDefaultPadding();
            // The icon is measured as a square one default padding wide, so this centers it
            // vertically.
            int startY = ( barHeight - UiUtils.getDefaultPadding() ) / 2;
            UiUtils.layoutAt( searchIcon, startX, startY );
            // The input starts 1.5 paddings after the icon's left edge, which is the icon width
            // plus a half-padding gap.
            startX += UiUtils.getDefaultPadding() + ( UiUtils.getDefaultPadding() / 2 );
            startY = ( barHeight - searchInput.getMeasuredHeight() ) / 2;
            UiUtils.layoutAt( searchInput, startX, startY );
        } else
        {
            int startX = UiUtils.getDefaultPadding();
            int startY;
            for( int i = 0; i < avatars.size(); i++ )
            {
                ImageView view = avatars.get( i );
                startY = ( barHeight - view.getMeasuredHeight() ) / 2;
                UiUtils.layoutAt( view, startX, startY );
                // Advances by the 24 dp avatar plus 4 dp of spacing, the same sizes onMeasure
                // subtracts.
                startX += view.getMeasuredWidth() + UiUtils.dpToPxRounded( 4 );
            }

            // After the loop, startX already includes a trailing 4 dp gap, so the input begins 12
            // dp after the last avatar.
            startX += UiUtils.dpToPxRounded( 8 );
            startY = ( barHeight - searchInput.getMeasuredHeight() ) / 2;
            UiUtils.layoutAt( searchInput, startX, startY );
        }
    }
}
