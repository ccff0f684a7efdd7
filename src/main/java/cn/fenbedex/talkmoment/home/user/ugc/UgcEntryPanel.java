/*
 * Full-screen popup with a dimmed backdrop, a cluster of labelled entry buttons, a drafts button
 * and an exit icon; each entry opens the post editor on a given tool for one fans group. show adds
 * the panel to the app's system popup container and slides the entries up. hide and
 * hideWithCallback play the reverse animation, remove the panel after 300 ms and then run the
 * optional follow-up. A shared animating flag makes show and hide ignore calls while an animation
 * is running, and the close callback stored by showWithCallback fires at the start of each
 * accepted hide.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import unnamed.DebouncedClickListener;
import unnamed.StyledButton;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class UgcEntryPanel extends ViewGroup
{
    /**
     * A translucent black layer sized to the whole panel; it fades on its own, apart from the
     * buttons.
     */
    private View backdrop;
    private EntryButton textEntry;
    private EntryButton importEntry;
    private EntryButton voiceEntry;
    private EntryButton toolsBoxEntry;
    private EntryButton imageEntry;
    private EntryButton videoEntry;
    private EntryButton colorEntry;
    private View exitButton;
    private StyledButton draftButton;
    private View danmuContainer;

    /**
     * Set by showWithCallback and called with null when a hide begins; it is never cleared, so
     * later hides call it again.
     */
    private ErrorCallback closeCallback;

    /**
     * True from the start of show or hide until its 300 ms task runs; calls made in that window
     * return without effect.
     */
    private boolean animating = false;

    public UgcEntryPanel( Context context, final FansGroup group, boolean hasVoice )
    {
        super( context );
        initViews( group );
    }

    private void initViews( final FansGroup group )
    {
        backdrop = new View( getContext() );
        backdrop.setBackgroundColor( 0xcc000000 );
        addView( backdrop );

        // A tap on the panel that no child consumes, including the backdrop and the exit icon,
        // which have no listeners, hides the panel with no follow-up.
        setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                hide();
            }
        } );

        imageEntry = new EntryButton( getContext(), R.drawable.entry_image, "图片" );
        imageEntry.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Each entry hides first and opens the editor only in the follow-up, after the
                // panel has been removed; if an animation is running the click is dropped
                // entirely.
                hideWithCallback( new ErrorCallback()
                {
                    @Override
                    public void onError( Exception error )
                    {
                        openEditor( group, "image" );
                    }
                } );
            }
        } );
        addView( imageEntry );

        textEntry = new EntryButton( getContext(), R.drawable.entry_text, "文字" );
        textEntry.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                hideWithCallback( new ErrorCallback()
                {
                    @Override
                    public void onError( Exception error )
                    {
                        openEditor( group, "text" );
                    }
                } );
            }
        } );
        addView( textEntry );

        videoEntry = new EntryButton( getContext(), R.drawable.entry_video, "视频" );
        videoEntry.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                hideWithCallback( new ErrorCallback()
                {
                    @Override
                    public void onError( Exception error )
                    {
                        openEditor( group, "video" );
                    }
                } );
            }
        } );
        addView( videoEntry );

        toolsBoxEntry = new EntryButton( getContext(), R.drawable.entry_tools_box, "百宝箱" );
        // Uses DebouncedClickListener's onSafeClick rather than onClick; the hide-then-open path
        // matches the other entries.
        toolsBoxEntry.setOnClickListener( new DebouncedClickListener()
        {
            @Override
            public void onSafeClick( View v )
            {
                hideWithCallback( new ErrorCallback()
                {
                    @Override
                    public void onError( Exception error )
                    {
                        openEditor( group, "tools_box" );
                    }
                } );
            }
        } );
        addView( toolsBoxEntry );

        voiceEntry = new EntryButton( getContext(), R.drawable.entry_voice, "声音" );
        voiceEntry.setOnClickListener( new DebouncedClickListener()
        {
            @Override
            public void onSafeClick( View v )
            {
                hideWithCallback( new ErrorCallback()
                {
                    @Override
                    public void onError( Exception error )
                    {
                        openEditor( group, "voice" );
                    }
                } );
            }
        } );
        addView( voiceEntry );

        //转帖
        importEntry = new EntryButton( getContext(), R.drawable.entry_import, "转帖" );
        importEntry.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                hideWithCallback( new ErrorCallback()
                {
                    @Override
                    public void onError( Exception error )
                    {
                        openEditor( group, "import" );
                    }
                } );
            }
        } );
        addView( importEntry );

        // 彩笺
        colorEntry = new EntryButton( getContext(), R.drawable.entry_colored_card, "彩笺" );
        colorEntry.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                hideWithCallback( new ErrorCallback()
                {
                    @Override
                    public void onError( Exception error )
                    {
                        openEditor( group, "colored_card" );
                    }
                } );
            }
        } );
        addView( colorEntry );

        draftButton = new StyledButton( getContext() );
        draftButton.setText( "草稿箱" );
        draftButton.setTextSize( 14 );
        draftButton.setBackgroundResource( R.drawable.ugc_draft_button_bg );
        // The drafts button goes through the same hide-then-openEditor path, with the tool name
        // "draft".
        draftButton.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                hideWithCallback( new ErrorCallback()
                {
                    @Override
                    public void onError( Exception error )
                    {
                        openEditor( group, "draft" );
                    }
                } );
            }
        } );
        addView( draftButton );

        exitButton = new View( getContext() );
        exitButton.setBackgroundResource( R.drawable.entry_exit );
        addView( exitButton );
    }

    private void openEditor( FansGroup group, String toolName )
    {
        // A user whose profile is incomplete gets the login check instead of the editor, and the
        // chosen tool is dropped.
        if( !UserManager.getInstance().isProfileComplete() )
        {
            UserManager.getInstance().checkLogin();
            return;
        }

        // The editor is handed to TalkUiManager with its own callback before the tool is selected,
        // so onToolSelected runs on a view that is already shown.
        WaEditUGCView waEditUGCView = new WaEditUGCView( getContext(), group );
        TalkUiManager.getInstance().showViewWithListener( waEditUGCView, waEditUGCView.getUGCViewCallback() );
        waEditUGCView.onToolSelected( toolName );
    }

    public void showWithCallback( ErrorCallback callback )
    {
        // Stored before show, so it is kept even if show returns early because an animation is
        // running.
        closeCallback = callback;
        show();
    }


    public void show()
    {
        if( animating )
        {
            return;
        }
        animating = true;

        AlphaAnimation fadeIn = new AlphaAnimation( 0, 1 );
        fadeIn.setDuration( 300 );
        // Starting a new animation replaces the filled fade-out left by a previous hide, so the
        // backdrop returns to full opacity.
        backdrop.startAnimation( fadeIn );
        // Each entry gets its own animation object and therefore its own random start delay.
        imageEntry.startAnimation( createShowAnimation() );
        importEntry.startAnimation( createShowAnimation() );
        voiceEntry.startAnimation( createShowAnimation() );
        toolsBoxEntry.startAnimation( createShowAnimation() );
        textEntry.startAnimation( createShowAnimation() );
        videoEntry.startAnimation( createShowAnimation() );
        colorEntry.startAnimation( createShowAnimation() );

        // The panel is added in the same call that starts the animations, so the entries first
        // appear 300 dp below their laid-out spots.
        TalkUiManager.getInstance().container.addSysPopup( this );

        // The flag clears after 300 ms, but an entry animation can last up to about 600 ms (a 500
        // ms duration plus an offset under 100 ms), so a hide can start before the entries settle.
        TalkUiManager.getInstance().postDelayed( new BaseTask()
        {
            @Override
            public void execute()
            {
                animating = false;
            }
        }, 300 );
    }

    public void hide()
    {
        hideWithCallback( null );
    }

    public void hideWithCallback( final ErrorCallback callback )
    {
        if( animating )
        {
            return;
        }
        animating = true;

        // Fires before the fade starts and before the panel is removed.
        if( closeCallback != null )
        {
            closeCallback.onError( null );
        }

        AlphaAnimation fadeOut = new AlphaAnimation( 1, 0 );
        fadeOut.setDuration( 300 );
        // Fill-after holds the backdrop transparent, and the entries off-screen, until removal
        // instead of snapping back to their resting state.
        fadeOut.setFillAfter( true );
        backdrop.startAnimation( fadeOut );

        // The drafts button and exit icon get no animation and stay in place until the panel is
        // removed.
        imageEntry.startAnimation( createHideAnimation() );
        importEntry.startAnimation( createHideAnimation() );
        voiceEntry.startAnimation( createHideAnimation() );
        toolsBoxEntry.startAnimation( createHideAnimation() );
        textEntry.startAnimation( createHideAnimation() );
        videoEntry.startAnimation( createHideAnimation() );
        colorEntry.startAnimation( createHideAnimation() );

        // 300 ms covers the 200 ms slide plus its start offset of under 100 ms, so removal waits
        // for every entry to finish.
        TalkUiManager.getInstance().postDelayed( new BaseTask()
        {
            @Override
            public void execute()
            {
                // Removal comes before the follow-up, so an editor opened there appears with this
                // popup already gone.
                TalkUiManager.getInstance().container.removeSysPopup( UgcEntryPanel.this );
                if( callback != null )
                {
                    callback.onError( null );
                }
                // Cleared last, so a show called from inside the follow-up is ignored.
                animating = false;
            }
        }, 300 );
    }

    private TranslateAnimation createShowAnimation()
    {
        // Slides from 300 dp below up to the laid-out position; the overshoot interpolator with
        // tension 1 carries it slightly past its spot before it settles.
        TranslateAnimation translate = new TranslateAnimation( 0, 0, UiUtils.dpToPx( 300 ), 0 );
        translate.setInterpolator( new OvershootInterpolator( 1 ) );
        // A random delay of 0 to 99 ms staggers the buttons; for example, offsets of 12 and 87 ms
        // make the second button trail by 75 ms.
        translate.setStartOffset( (long) ( Math.random() * 100 ) );
        translate.setDuration( 500 );
        return translate;
    }

    private TranslateAnimation createHideAnimation()
    {
        // The reverse of the show slide: 300 dp downward, faster at 200 ms, and held at the end by
        // fill-after.
        TranslateAnimation translate = new TranslateAnimation( 0, 0, 0, UiUtils.dpToPx( 300 ) );
        translate.setStartOffset( (long) ( Math.random() * 100 ) );
        translate.setDuration( 200 );
        translate.setFillAfter( true );
        return translate;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int width = MeasureSpec.getSize( widthMeasureSpec );
        int height = MeasureSpec.getSize( heightMeasureSpec );

        UiUtils.measureExact( backdrop, width, height );
        // measure(0, 0) passes UNSPECIFIED specs; EntryButton ignores them and always sizes itself
        // to 60 by 88 dp.
        textEntry.measure( 0, 0 );
        imageEntry.measure( 0, 0 );
        videoEntry.measure( 0, 0 );
        toolsBoxEntry.measure( 0, 0 );
        voiceEntry.measure( 0, 0 );
        importEntry.measure( 0, 0 );
        colorEntry.measure( 0, 0 );

        UiUtils.measureExact( draftButton, UiUtils.dpToPxRounded( 100 ), UiUtils.dpToPxRounded( 32 ) );

        UiUtils.measureExact( exitButton, UiUtils.dpToPx( 18 ), UiUtils.dpToPx( 18 ) );

        setMeasuredDimension( width, height );
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        UiUtils.layoutAt( backdrop, 0, 0 );

        // While the colored card entry is visible, seven entries are arranged; otherwise six are,
        // and colorEntry is not laid out.
        if( colorEntry.getVisibility() == View.VISIBLE )
        {
            // Every entry is placed relative to imageEntry, which is centered and raised 24 dp,
            // and its getLeft and getTop are read right after this call sets its bounds.
            UiUtils.layoutAt( imageEntry, ( getMeasuredWidth() - imageEntry.getMeasuredWidth() ) / 2, ( getMeasuredHeight() - imageEntry.getMeasuredHeight() ) / 2 - UiUtils.dpToPx( 24 ) );
            // Offsets: text sits 108 dp above image, video and voice 96 dp to either side and 46
            // dp up, colored card and import 96 dp to either side and 58 dp down, and tools 108 dp
            // below.
            UiUtils.layoutAt( textEntry, imageEntry.getLeft(), imageEntry.getTop() - UiUtils.dpToPx( 108 ) );
            UiUtils.layoutAt( videoEntry, imageEntry.getLeft() - UiUtils.dpToPx( 96 ), imageEntry.getTop() - UiUtils.dpToPxRounded( 46 ) );
            UiUtils.layoutAt( voiceEntry, imageEntry.getLeft() + UiUtils.dpToPx( 96 ), videoEntry.getTop() );
            UiUtils.layoutAt( colorEntry, imageEntry.getLeft() - UiUtils.dpToPx( 96 ), imageEntry.getTop() + UiUtils.dpToPxRounded( 58 ) );
            UiUtils.layoutAt( importEntry, imageEntry.getLeft() + UiUtils.dpToPx( 96 ), colorEntry.getTop() );
            UiUtils.layoutAt( toolsBoxEntry, imageEntry.getLeft(), imageEntry.getTop() + UiUtils.dpToPxRounded( 108 ) );
        } else
        {
            UiUtils.layoutAt( imageEntry, ( getMeasuredWidth() - imageEntry.getMeasuredWidth() ) / 2, ( getMeasuredHeight() - imageEntry.getMeasuredHeight() ) / 2 - UiUtils.dpToPx( 24 ) );
            UiUtils.layoutAt( textEntry, imageEntry.getLeft(), imageEntry.getTop() - UiUtils.dpToPx( 108 ) );
            // The six-entry variant raises video and voice only 32 dp and puts tools and import 64
            // dp to either side, 74 dp down, filling the colored card's slot.
            UiUtils.layoutAt( videoEntry, imageEntry.getLeft() - UiUtils.dpToPx( 96 ), imageEntry.getTop() - UiUtils.dpToPx( 32 ) );
            UiUtils.layoutAt( voiceEntry, imageEntry.getLeft() + UiUtils.dpToPx( 96 ), videoEntry.getTop() );
            UiUtils.layoutAt( toolsBoxEntry, imageEntry.getLeft() - UiUtils.dpToPx( 64 ), imageEntry.getTop() + UiUtils.dpToPx( 74 ) );
            UiUtils.layoutAt( importEntry, imageEntry.getLeft() + UiUtils.dpToPx( 64 ), toolsBoxEntry.getTop() );
        }

        // The exit icon is centered 21 dp above the bottom edge; the drafts button reads
        // exitButton.getTop(), so this must be laid out first.
        UiUtils.layoutAt( exitButton, ( getMeasuredWidth() - exitButton.getMeasuredWidth() ) / 2, getMeasuredHeight() - UiUtils.dpToPx( 21 ) - exitButton.getMeasuredHeight() );

        UiUtils.layoutAt( draftButton, ( getMeasuredWidth() - draftButton.getMeasuredWidth() ) / 2, exitButton.getTop() - draftButton.getMeasuredHeight() - UiUtils.dpToPxRounded( 46 ) );
    }

    public void setDanmuCotainer( View danmuContainer )
    {
        this.danmuContainer = danmuContainer;
    }

    /**
     * A fixed 60 by 88 dp cell: a square 60 dp icon with the label filling the remaining 28 dp
     * below it.
     */
    class EntryButton extends ViewGroup
    {
        /**
         * This field initializer runs after super(context), so getContext() already returns the
         * context here.
         */
        private ImageView icon = new ImageView( getContext() );
        private TextView label;

        public EntryButton( Context context, int iconRes, String title )
        {
            super( context );

            icon.setImageResource( iconRes );
            addView( icon );

            label = new TextView( getContext() );
            label.setTextColor( 0xccffffff );
            label.setTextSize( 12 );
            label.setGravity( Gravity.CENTER );
            label.setText( title );
            addView( label );
        }

        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            int size = UiUtils.dpToPx( 60 );
            int height = UiUtils.dpToPx( 88 );

            UiUtils.measureExact( icon, size, size );
            UiUtils.measureExact( label, size, height - size );
            setMeasuredDimension( size, height );
        }

        @Override
        protected void onLayout( boolean changed, int l, int t, int r, int b )
        {
            UiUtils.layoutAt( icon, 0, 0 );
            // The label's top follows icon.getBottom(), so the icon must be laid out first.
            UiUtils.layoutAt( label, 0, icon.getBottom() );
        }
    }
}
