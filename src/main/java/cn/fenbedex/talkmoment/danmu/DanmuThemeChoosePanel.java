/*
 * Builds the bottom panel for writing a danmu: a top bar with a scrollable tab strip and a send
 * button, and below it a pager whose first page stands for the soft keyboard and whose other pages
 * are five-column grids of bubble, background, foreground and animation styles. Tabs, pager pages
 * and the static themeGroups array share one index. Every tab change, by tap or swipe, runs
 * through tabSelectListener, which decides whether to show the keyboard or slide the style panel
 * up. Style menus are fetched once into the static groups and given observers in refreshThemes,
 * and each pick is pushed into the host's edit item. The pager's "visible"/"gone" tag,
 * keyboardShown and keyboardHeight together track whether the keyboard or the panel is on screen,
 * and showPanel and hidePanel slide by keyboardHeight, so setKeyboardChosen must record a height
 * first.
 */
package cn.fenbedex.talkmoment.danmu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.PreferenceStore;
import unnamed.TabPager;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class DanmuThemeChoosePanel extends ViewGroup
{
    /**
     * One tab's catalogue: the style kind in type, the pixel size every icon in its grid is
     * measured at, and its list of styles.
     */
    public static class ThemeGroup
    {
        /**
         * Starts with an empty list; the four style groups are filled later from the fetched menu.
         */
        public ThemeGroup( @NonNull String type, int iconWidth, int iconHeight )
        {
            this.iconWidth = iconWidth;
            this.iconHeight = iconHeight;
            this.items = new ArrayList<>();
            this.type = type;
        }

        /**
         * Each int becomes a style tagged with this group's type; the keyboard group uses this
         * form with a single style 0.
         */
        public ThemeGroup( @NonNull String type, int iconWidth, int iconHeight, int ...themes )
        {
            this.iconWidth = iconWidth;
            this.iconHeight = iconHeight;
            this.type = type;
            this.type = type;
            this.items = new ArrayList<>();
            for ( int i = 0;i < themes.length;i ++ )
            {
                items.add( new ThemeStyle( themes[ i ], this.type ) );
            }
        }

        int iconWidth;
        int iconHeight;
        List< ThemeStyle > items;
        String type;

        /**
         * A single selectable style; it is Observable so that refreshThemes can redraw its grid
         * cell after notifyChanged, and for bubbles its whole group of four.
         */
        public static class ThemeStyle extends Observable
        {
            /**
             * style is the id handed to DanmuUtils and to the edit item. selected drives the check
             * mark, and the item click handler leaves at most one per grid set. locked makes a
             * click open the buy hint instead of applying the style.
             */
            int style;
            boolean locked;
            boolean selected;
            int price;
            int level;
            String desc;
            String styleType;

            /**
             * setChanged must come first, because notifyObservers does nothing for an Observable
             * that is not marked changed.
             */
            public void notifyChanged()
            {
                setChanged();
                notifyObservers();
            }

            public ThemeStyle( int style, String styleType )
            {
                this.style = style;
                this.styleType = styleType;
            }

            /**
             * Missing keys fall back to the opt defaults of 0, false or an empty string, so an
             * entry without "type" gets an empty styleType and ThemeItem paints no preview for it.
             */
            public static ThemeStyle fromJson( JSONObject json )
            {
                int style = json.optInt( "style" );
                String type = json.optString( "type" );
                ThemeStyle s = new ThemeStyle( style, type );
                s.level = json.optInt( "level" );
                s.price = json.optInt( "price" );
                s.locked = json.optBoolean( "locked" );
                s.desc = json.optString( "desc" );
                return s;
            }
        }
    }

    /**
     * Grid cell that shows a style preview, a label under it, and a check mark at the bottom when
     * the style is selected; each cell is built with its group's icon size.
     */
    public static class ThemeItem extends WaBaseRecycleItem< ThemeGroup.ThemeStyle >
    {
        private ImageView mChosen;
        private DanmuIconView mIcon;
        private TextView mDesc;
        private final int mIconWidth;
        private final int mIconHeight;

        public ThemeItem( @NonNull Context context, int w, int h )
        {
            super( context );
            mIconWidth = w;
            mIconHeight = h;
            mIcon = new DanmuIconView( context );
            addView( mIcon );

            mDesc = new TextView( context );
            mDesc.setTextColor( 0xBFFFFFFF );
            mDesc.setTextSize( 10 );
            addView( mDesc );

            mChosen = new ImageView( context );
            mChosen.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
            mChosen.setImageResource( R.drawable.danmu_style_chosen );
            // Stays hidden until onModelChanged sees a selected model.
            UiUtils.hide( mChosen );
            addView( mChosen );
        }

        /**
         * Runs for each bound model. The mark follows selected, then styleType picks the
         * DanmuUtils call that paints the preview; a type that matches no case, such as
         * "keyboard", leaves the icon and label as they were.
         */
        @Override
        protected void onModelChanged( ThemeGroup.ThemeStyle model )
        {
            mChosen.setVisibility( model.selected? VISIBLE : GONE );
            switch ( model.styleType )
            {
                case "bubble":
                    onBubbleModel( model );
                    break;
                case "background":
                    onBackgroundModel( model );
                    break;
                case "foreground":
                    onForegroundModel( model );
                    break;
                case "animation":
                    onAnimationModel( model );
                    break;
            }
        }

        /**
         * The four on*Model methods differ only in their DanmuUtils call. The label is the default
         * text for level 1 style 0, the free text for other level 1 styles, and otherwise the
         * level text with the number appended, so level 3 shows 等级3.
         */
        private void onAnimationModel( ThemeGroup.ThemeStyle model )
        {
            DanmuUtils.setAnimStyle( mIcon, model.style );
            if ( model.level == 1 )
            {
                if ( model.style == 0 ) mDesc.setText( "默认" );
                else mDesc.setText( "免费" );
            }
            else
            {
                mDesc.setText( "等级" + model.level );
            }
            if ( model.locked )
            {
                // setCompoundDrawables draws with the drawable's own bounds, so they are set to
                // its intrinsic size first; with empty bounds the lock icon would not show.
                Drawable drawable = getResources().getDrawable( R.drawable.danmu_lock );
                drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
                mDesc.setCompoundDrawables( drawable, null, null, null );
            }
            else
            {
                // Cleared explicitly because a cell can be rebound, to another model or to the
                // same model after it unlocks, and may still carry the lock icon.
                mDesc.setCompoundDrawables( null, null, null, null );
            }
        }

        /**
         * Same label and lock rules as onAnimationModel; only the preview setter differs.
         */
        private void onBubbleModel( ThemeGroup.ThemeStyle model )
        {
            DanmuUtils.setBubbleStyleResource( mIcon, model.style );
            if ( model.level == 1 )
            {
                if ( model.style == 0 ) mDesc.setText( "默认" );
                else mDesc.setText( "免费" );
            }
            else
            {
                mDesc.setText( "等级" + model.level );
            }
            if ( model.locked )
            {
                Drawable drawable = getResources().getDrawable( R.drawable.danmu_lock );
                drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
                mDesc.setCompoundDrawables( drawable, null, null, null );
            }
            else
            {
                mDesc.setCompoundDrawables( null, null, null, null );
            }
        }

        private void onBackgroundModel( ThemeGroup.ThemeStyle model )
        {
            DanmuUtils.setBgStyle( mIcon, model.style );
            if ( model.level == 1 )
            {
                if ( model.style == 0 ) mDesc.setText( "默认" );
                else mDesc.setText( "免费" );
            }
            else
            {
                mDesc.setText( "等级" + model.level );
            }
            if ( model.locked )
            {
                Drawable drawable = getResources().getDrawable( R.drawable.danmu_lock );
                drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
                mDesc.setCompoundDrawables( drawable, null, null, null );
            }
            else
            {
                mDesc.setCompoundDrawables( null, null, null, null );
            }
        }

        private void onForegroundModel( ThemeGroup.ThemeStyle model )
        {
            DanmuUtils.applyOvalColor( mIcon, model.style );
            if ( model.level == 1 )
            {
                if ( model.style == 0 ) mDesc.setText( "默认" );
                else mDesc.setText( "免费" );
            }
            else
            {
                mDesc.setText( "等级" + model.level );
            }
            if ( model.locked )
            {
                Drawable drawable = getResources().getDrawable( R.drawable.danmu_lock );
                drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
                mDesc.setCompoundDrawables( drawable, null, null, null );
            }
            else
            {
                mDesc.setCompoundDrawables( null, null, null, null );
            }
        }

        /**
         * Width is taken from the spec whatever its mode, so the grid decides it. Height stacks
         * the icon, the label measured unconstrained, a 4dp gap, and 24dp that holds the 12dp top
         * gap plus the 12dp check mark; a 20dp bubble icon with a 14dp label gives 62dp.
         */
        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            int width = MeasureSpec.getSize( widthMeasureSpec );
            UiUtils.measureExact( mIcon, mIconWidth, mIconHeight );
            mDesc.measure( 0, 0 );
            UiUtils.measureSquare( mChosen, UiUtils.dpToPxRounded( 12 ) );
            setMeasuredDimension( width, mIcon.getMeasuredHeight() + mDesc.getMeasuredHeight() + UiUtils.dpToPxRounded( 4 ) + UiUtils.dpToPxRounded( 24 ) );
        }

        /**
         * Every child is centred horizontally. The icon starts 12dp down, the label sits 4dp under
         * the icon, and the mark rests on the bottom edge, matching the heights summed in
         * onMeasure.
         */
        @Override
        protected void onLayout( boolean changed, int l, int t, int r, int b )
        {
            UiUtils.layoutAt( mIcon, ( getMeasuredWidth() - mIcon.getMeasuredWidth() ) / 2, UiUtils.dpToPxRounded( 12 ) );
            UiUtils.layoutAt( mDesc, ( getMeasuredWidth() - mDesc.getMeasuredWidth() ) / 2, mIcon.getBottom() + UiUtils.dpToPxRounded( 4 ) );
            UiUtils.layoutAt( mChosen, ( getMeasuredWidth() - mChosen.getMeasuredWidth() ) / 2, getMeasuredHeight() - mChosen.getMeasuredHeight() );
        }
    }


    /**
     * tabBar picks the category and tabScroll lets it scroll sideways; sendButton fills the
     * top-right square. pager holds one grid per theme group and is tagged "visible" or "gone" to
     * record whether the panel is meant to be shown, even while a hide animation is still running.
     */
    private final TabBar tabBar;
    private final HorizontalScrollView tabScroll;
    private final ImageView sendButton;
    private final TabPager pager;

    /**
     * The edit layout that owns this panel. It supplies the edit item, buy hint, collapse arrow
     * and card, and is moved by liftAboveKeyboard and restoreFromKeyboard.
     */
    private final DanmuEditLayout panelHost;
    /**
     * Four persisted slots, one per style kind, that remember the styles of the last danmu posted
     * successfully.
     */
    public PreferenceStore bubbleStatus;
    public PreferenceStore backgroundStatus;
    public PreferenceStore foregroundStatus;
    public PreferenceStore animationStatus;

    /**
     * Builds the top bar, the send button and one grid per themeGroups entry in array order, so
     * tab i and page i both map to themeGroups[i]. tabSelectListener is already set when TabBar is
     * built, because field initializers run before the constructor body.
     */
    public DanmuThemeChoosePanel ( Context context, DanmuEditLayout panel )
    {
        super( context );
        setBackgroundColor( 0xD9000000 );

        panelHost = panel;

        bubbleStatus = new PreferenceStore( getContext(), "last_danmu_bubble_status", 1, 0 );
        backgroundStatus = new PreferenceStore( getContext(),  "last_danmu_background_status", 1, 0 );
        foregroundStatus = new PreferenceStore( getContext(),  "last_danmu_foreground_status", 1, 0 );
        animationStatus = new PreferenceStore( getContext(), "last_danmu_animation_status", 1, 0);

        tabBar = new TabBar( context, tabSelectListener );
        tabScroll = new HorizontalScrollView( context );
        tabScroll.addView( tabBar );
        addView( tabScroll );

        sendButton = new ImageView( context );
        sendButton.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
        sendButton.setImageResource( R.drawable.ugc_send_off );
        // Sends the text from the host's edit item together with the on-screen positions, the card
        // id and the user id. Fast repeated taps and empty text are turned away before anything is
        // built.
        sendButton.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if ( ClickGuard.isFastClick() )
                    return;

                // Only the length is checked, so text made only of spaces still counts as content.
                if ( panelHost.getEditItem().getEditText().getText().toString().length() <= 0 )
                {
                    TalkUiManager.getInstance().showResultToast( "弹幕还没有内容呀，点击弹幕编辑吧" );
                    return;
                }


                DanmuData danmu = panelHost.getEditItem().getDanmu();
                danmu.positions = panelHost.getDanmuPositions();
                // The card and its recommend data must be set; otherwise this throws before
                // anything is posted.
                final RecommendCard recommendCard = panelHost.getDanmuFansGroupCard().mModel.recommendData;
                danmu.legoId = recommendCard.cardId;
                danmu.extra = AppSettings.getUid();
                // A null exception is treated as success. The danmu is then added to the card's
                // list, its four style choices are stored for next time, and leaving edit mode is
                // posted as a separate task.
                DanmuMenuManager.getInstance().postDanmu( danmu, new ErrorCallback()
                {
                    @Override
                    public void onError( Exception e )
                    {
                        // Any failure leaves the card, the stored styles and edit mode unchanged.
                        if ( e != null )
                            return;
                        recommendCard.danmus.add( danmu );
                        bubbleStatus.saveValue(danmu.bubble);
                        backgroundStatus.saveValue(danmu.background);
                        foregroundStatus.saveValue(danmu.foreground);
                        animationStatus.saveValue(danmu.animation);

                        TalkUiManager.getInstance().post( new BaseTask()
                        {
                            @Override
                            public void execute()
                            {
                                panelHost.exitEditMode();
                                // Only a WaGroupStreamCombinationCard has its footer refreshed.
                                if ( panelHost.getDanmuFansGroupCard() instanceof WaGroupStreamCombinationCard)
                                {
                                    panelHost.getDanmuFansGroupCard().getFooterView().refresh();
                                }
                            }
                        } );
                    }
                } );
            }
        } );
        addView( sendButton );

        pager = new TabPager( context )
        {
            @Override
            public boolean onInterceptTouchEvent( MotionEvent ev )
            {
                return super.onInterceptTouchEvent( ev );
            }

            @Override
            public boolean onTouchEvent( MotionEvent ev )
            {
                return super.onTouchEvent( ev );
            }
        };

        // A swipe to a new page goes through selectTab, which calls tabSelectListener, so swiping
        // and tapping show or hide the keyboard and panel the same way.
        pager.addOnPageChangeListener( new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected( int position )
            {
                tabBar.selectTab( position );
            }

            @Override
            public void onPageScrollStateChanged( int state )
            {
            }

            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
            {
            }
        } );
        // Each group, the keyboard group included, gets its own grid, and its cells are sized by
        // that group's icon size.
        for ( final ThemeGroup typeModel : themeGroups )
        {
            final WaRecycleView< ThemeGroup.ThemeStyle > recycleView = new WaRecycleView< ThemeGroup.ThemeStyle >( context )
            {
                @Override
                protected WaBaseRecycleItem< ThemeGroup.ThemeStyle > getItemView( ViewGroup parent, int viewType )
                {
                    return new ThemeItem( getContext(), typeModel.iconWidth, typeModel.iconHeight );
                }
            };
            recycleView.setOnItemClickListener( new WaRecycleView.OnItemClickListener< ThemeGroup.ThemeStyle >()
            {
                @Override
                public void onItemClick( ThemeGroup.ThemeStyle model, View view )
                {
                    // A locked style only opens the buy hint for it; nothing is selected or
                    // applied.
                    if ( model.locked )
                    {
                        panelHost.buyHint.showFor( model );
                    }
                    else
                    {
                        // Collects only the positions whose selected flag flips, so at most two
                        // cells redraw. Clicking position 4 while 2 is selected gives m = [2, 4];
                        // clicking the selected cell again gives an empty list but still reapplies
                        // its style.
                        List< Integer > m = new ArrayList<>();
                        for ( int i = 0; i < recycleView.getAdapter().getItemCount(); i ++ )
                        {
                            ThemeGroup.ThemeStyle s = ( ThemeGroup.ThemeStyle ) recycleView.getAdapter().get( i );
                            if ( s == model )
                            {
                                if ( !s.selected )
                                {
                                    s.selected = true;
                                    m.add( i );
                                }
                            }
                            else
                            {
                                if ( s.selected )
                                {
                                    s.selected = false;
                                    m.add( i );
                                }
                            }
                        }

                        for ( Integer x : m )
                        {
                            recycleView.getAdapter().notifyItemChanged( x );
                        }
                        panelHost.buyHint.setVisibility( GONE );


                        // Routing is by the group's type, not the model's styleType; the keyboard
                        // group matches none of these and changes nothing.
                        if ( typeModel.type.equals( "background" ) )
                        {
                            panelHost.getEditItem().setBackgroundStyle( model.style );
                        }
                        else if ( typeModel.type.equals( "foreground" ) )
                        {
                            panelHost.getEditItem().setForegroundStyle( model.style );
                        }
                        else if ( typeModel.type.equals( "bubble" ) )
                        {
                            panelHost.getEditItem().setBubbleStyle( model.style );
                        }
                        else if ( typeModel.type.equals( "animation" ) )
                        {
                            panelHost.getEditItem().setAnimStyle( model.style );
                        }
                    }
                }
            } );
            recycleView.setPadding( 0, UiUtils.dpToPxRounded( 20 ), 0, UiUtils.dpToPxRounded( 20 ) );
            recycleView.setLayoutManager( new GridLayoutManager( context, 5 ) );
            // Fills the grid with whatever the static group holds now. The four style groups may
            // still be empty here, and refreshThemes fills them once the menu arrives.
            recycleView.getAdapter().replaceWith( typeModel.items );

            pager.addTab( recycleView );
        }
        // The panel starts marked visible; setKeyboardChosen later flips it to gone.
        pager.setTag( "visible" );
        addView( pager );

        // Keeps the text to at most 16 characters and turns the send icon on or off by whether
        // there is any text.
        panelHost.getEditItem().getEditText().addTextChangedListener( new TextWatcher()
        {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
                String ss = panelHost.getEditItem().getEditText().getText().toString();
                // setText with the cut text fires this watcher again with 16 characters, and that
                // second pass sets the send icon, which is why this pass can return early. Pasting
                // 20 characters shows the toast, keeps the first 16 and puts the cursor after
                // them.
                if ( ss.length() > 16 )
                {
                    TalkUiManager.getInstance().showResultToast( "弹幕不能超过16个字哦" );
                    panelHost.getEditItem().getEditText().setText( ss.substring( 0, Math.min( 16, ss.length() ) ) );
                    panelHost.getEditItem().getEditText().setSelection( panelHost.getEditItem().getEditText().length() );
                    return;
                }
                if ( panelHost.getEditItem().getEditText().getText().toString().length() > 0 )
                    sendButton.setImageResource( R.drawable.ugc_send_on );
                else
                    sendButton.setImageResource( R.drawable.ugc_send_off );
            }

            @Override
            public void afterTextChanged( Editable s )
            {
            }
        } );

        // themeGroups is static, so the menu is fetched only while one of the four style groups is
        // still empty; later panels reuse the loaded groups and only rebuild their observers.
        if ( themeGroups[ 1 ].items.isEmpty() || themeGroups[ 2 ].items.isEmpty() || themeGroups[ 3 ].items.isEmpty() || themeGroups[ 4 ].items.isEmpty())
        {
            DanmuMenuManager.getInstance().fetchMenu( new ArgErrorCallback< JSONObject >()
            {
                @Override
                public void onError( Exception e, JSONObject json )
                {
                    // On an error or a missing body the groups stay as they were and refreshThemes
                    // is not called.
                    if ( e != null || json == null )
                        return;
                    JSONArray bgJson = json.optJSONArray( "background_menu" );
                    JSONArray fgJson = json.optJSONArray( "foreground_menu" );
                    JSONArray bbJson = json.optJSONArray( "bubble_menu" );
                    JSONArray animJson = json.optJSONArray( "animation_menu" );

                    // These indexes must match the array order: 1 bubble, 2 background, 3
                    // foreground, 4 animation.
                    ThemeGroup bbGroup = themeGroups[ 1 ];
                    ThemeGroup bgGroup = themeGroups[ 2 ];
                    ThemeGroup fgGroup = themeGroups[ 3 ];
                    ThemeGroup animGroup = themeGroups[ 4 ];
                    // Cleared before refilling so that a second fetch replaces the lists instead
                    // of appending to them.
                    bgGroup.items.clear();
                    fgGroup.items.clear();
                    bbGroup.items.clear();
                    animGroup.items.clear();
                    for ( int i = 0; i < bgJson.length(); i ++ )
                    {
                        bgGroup.items.add( ThemeGroup.ThemeStyle.fromJson( bgJson.optJSONObject( i ) ) );
                    }
                    for ( int i = 0; i < fgJson.length(); i ++ )
                    {
                        fgGroup.items.add( ThemeGroup.ThemeStyle.fromJson( fgJson.optJSONObject( i ) ) );
                    }
                    for ( int i = 0; i < bbJson.length(); i ++ )
                    {
                        ThemeGroup.ThemeStyle template = ThemeGroup.ThemeStyle.fromJson( bbJson.optJSONObject( i ) );
                        // Entry 0 is added as parsed, keeping the style value from its JSON.
                        if ( i == 0 )
                        {
                            bbGroup.items.add( template );
                        }
                        else
                        {
                            // every bubble entry after the first expands into four consecutive styles
                            for ( int j = 0; j < 4; j ++ )
                            {
                                // (i - 1) * 4 + j + 1 numbers the styles from 1 upward: entry 1
                                // gives styles 1 to 4 and entry 2 gives 5 to 8. The template's own
                                // style value is not used for them.
                                ThemeGroup.ThemeStyle s = new ThemeGroup.ThemeStyle( ( (i - 1 ) * 4 + j + 1 ), template.styleType );
                                s.locked = template.locked;
                                s.price = template.price;
                                s.desc = template.desc;
                                s.level = template.level;
                                bbGroup.items.add( s );
                            }
                        }
                    }
                    for ( int i = 0; i < animJson.length(); i ++ )
                    {
                        animGroup.items.add( ThemeGroup.ThemeStyle.fromJson( animJson.optJSONObject( i ) ) );
                    }
                    // Runs from the fetch callback so that the grids pick up the new lists and
                    // observers.
                    refreshThemes();
                }
            } );
        }
        else
        {
            refreshThemes();
        }
    }


    /**
     * The send button takes a 48dp square and the tab strip takes the rest of the width; at 1080px
     * and 3x density the strip gets 1080 - 144 = 936px. The pager adds keyboardHeight under the
     * 48dp bar only while VISIBLE, so a GONE pager shrinks the panel to the bar.
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        int width = MeasureSpec.getSize( widthMeasureSpec );
        UiUtils.measureExact( sendButton, tabWidth, topBarHeight );
        UiUtils.measureExact( tabScroll, width - tabWidth, topBarHeight );
        int height = topBarHeight;
        if ( pager.getVisibility() == VISIBLE )
        {
            UiUtils.measureExact( pager, width, keyboardHeight );
            height += keyboardHeight;
        }

        setMeasuredDimension( width, height );
    }

    /**
     * Positions follow onMeasure: the send button goes at the strip's right edge, and a pager that
     * is not VISIBLE is not laid out.
     */
    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        UiUtils.layoutAt( tabScroll, 0, 0 );
        UiUtils.layoutAt( sendButton, tabScroll.getRight(), 0 );
        if ( pager.getVisibility() == VISIBLE )
        {
            UiUtils.layoutAt( pager, 0, topBarHeight );
        }
    }

    /**
     * Every translation, including each frame of the show and hide animators through the
     * "translationY" property, is copied to the host's collapse arrow and buy hint so that they
     * move with the panel.
     */
    @Override
    public void setTranslationY( float translationY )
    {
        super.setTranslationY( translationY );
        panelHost.collapseArrow.setTranslationY( translationY );
        panelHost.buyHint.setTranslationY( translationY );
    }

    /**
     * Posted as a task. For page i it attaches a fresh observer to every style in themeGroups[i],
     * then hands the list to that page's adapter. deleteObservers first drops observers from
     * earlier calls, including ones made by earlier panels that share the static groups, so each
     * style notifies only the grids of the latest call.
     */
    public void refreshThemes()
    {

        TalkUiManager.getInstance().post( new BaseTask()
        {
            @Override
            public void execute()
            {
                for ( int i = 0; i < pager.getAdapter().getCount();i ++ )
                {
                    final View tab = pager.getTabView( i );
                    if ( tab instanceof WaRecycleView )
                    {
                        final List< ThemeGroup.ThemeStyle > items = themeGroups[ i ].items;
                        for ( ThemeGroup.ThemeStyle t : items )
                        {
                            t.deleteObservers();
                            t.addObserver( new Observer()
                            {
                                @Override
                                public void update( Observable o, Object arg )
                                {
                                    // A change to a non-bubble style, or to bubble style 0,
                                    // redraws only its own cell.
                                    ThemeGroup.ThemeStyle s = ( ThemeGroup.ThemeStyle ) o;
                                    if ( "bubble".equals( s.styleType ) )
                                    {
                                        if ( s.style == 0 )
                                        {
                                            ( ( WaRecycleView ) tab ).getAdapter().notifyItemChanged( items.indexOf(s) );
                                            return;
                                        }
                                        // bubble styles come in groups of four that share one lock state
                                        int li = ( ( s.style - 1 ) / 4 + 1 - 1 ) * 4 + 1;
                                        // li is the first style of s's group of four and ri the
                                        // last. Style 6 gives li = (5 / 4) * 4 + 1 = 5 and ri = 8,
                                        // so styles 5 to 8 take s.locked and redraw.
                                        int ri = li + 3;
                                        // Matching is by style value, not by list position, so the
                                        // order of items does not matter.
                                        List< Integer > m = new ArrayList<>();
                                        for ( int i = 0; i < items.size(); i ++ )
                                        {
                                            if ( li <= items.get( i ).style && items.get( i ).style <= ri )
                                            {
                                                m.add( i );
                                            }
                                        }
                                        for ( Integer x : m )
                                        {
                                            items.get( x ).locked = s.locked;
                                            ( ( WaRecycleView ) tab ).getAdapter().notifyItemChanged( x );
                                        }
                                    }
                                    else
                                    {
                                        ( ( WaRecycleView ) tab ).getAdapter().notifyItemChanged( items.indexOf( s ) );
                                    }
                                }
                            } );
                        }
                        ( ( WaRecycleView ) tab ).getAdapter().replaceWith( items );
                    }
                }
            }
        } );


    }


    /**
     * Called with the keyboard's height, which is kept for later panel sizing and as the slide
     * distance. It hides the pager and shrinks the measured height to the top bar at once, then
     * selects tab 0, whose listener switches to page 0 and asks for the soft input.
     */
    public void setKeyboardChosen( int keyboardHeight )
    {
        keyboardShown = true;
        this.keyboardHeight = keyboardHeight;
        pager.setVisibility( GONE );
        pager.setTag( "gone" );
        setMeasuredDimension( getMeasuredWidth(), topBarHeight );
        tabBar.selectTab( 0 );
    }

    /**
     * Clears keyboardShown. Once a height is known it brings the pager back at keyboardHeight so
     * the panel fills the space the keyboard left, and on page 0 it then slides the panel away
     * with hidePanel, which sets the tag to gone. Returns true when no height is recorded or page
     * 0 is current, and false when a style page stays open.
     */
    public boolean restoreKeyboardLayout()
    {
        keyboardShown = false;
        if ( keyboardHeight == 0 )
            return true;

        if ( pager.getCurrentItem() != 0 )
        {
            pager.setVisibility( VISIBLE );
            pager.setTag( "visible" );
            UiUtils.measureExact( pager, getMeasuredWidth(), keyboardHeight );
            setMeasuredDimension( getMeasuredWidth(), topBarHeight + keyboardHeight );
        }
        else
        {
            pager.setVisibility( VISIBLE );
            pager.setTag( "visible" );
            UiUtils.measureExact( pager, getMeasuredWidth(), keyboardHeight );
            setMeasuredDimension( getMeasuredWidth(), topBarHeight + keyboardHeight );
            hidePanel();
        }
        return !"visible".equals( pager.getTag() ) && !keyboardShown;
    }

    /**
     * Dismisses whichever of the keyboard and the style panel is up; in the panel case it also
     * asks the host to restoreFromKeyboard.
     */
    public void hideAll()
    {
        if ( keyboardShown )
        {
            InputMethodManager imm = ( InputMethodManager ) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow( panelHost.getEditItem().getEditText().getWindowToken(), 0 );
        }
        if ( "visible".equals( pager.getTag() ) )
        {
            hidePanel();
            panelHost.restoreFromKeyboard();
        }
    }

    /**
     * Does nothing while the panel is marked visible. On page 0 it focuses the edit text and
     * requests the soft input unless the keyboard is already up; on a style page it slides the
     * panel in and lifts the host.
     */
    public void toggleInput()
    {
        if ( "visible".equals( pager.getTag() ) )
            return;

        if ( pager.getCurrentItem() == 0 )
        {
            if ( !keyboardShown )
            {
                InputMethodManager imm = ( InputMethodManager ) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                panelHost.getEditItem().getEditText().requestFocus();
                imm.showSoftInput( panelHost.getEditItem().getEditText(), 0 );
            }
        }
        else
        {
            showPanel();
            panelHost.liftAboveKeyboard();
        }
    }

    /**
     * The tag check makes repeated calls no-ops. Cancelling a running hide first also sets that
     * hide's cancelled flag, so its end handler will not hide the pager under this animation.
     */
    public void showPanel()
    {
        if ( "visible".equals( pager.getTag() ) )
            return;

        if ( animator != null )
            animator.cancel();
        pager.setTag( "visible" );
        pager.setVisibility( VISIBLE );
        // A panel at rest is first moved down by keyboardHeight so that it slides up from there; a
        // panel caught mid-hide slides up from where it is.
        if ( getTranslationY() == 0 )
            setTranslationY( keyboardHeight );
        animator = ObjectAnimator.ofFloat( this, "translationY", getTranslationY(), 0 );
        animator.setDuration( 200 );
        animator.setInterpolator( new AccelerateDecelerateInterpolator() );
        animator.start();
    }

    /**
     * The tag is set to gone at once, so a second call, or a call to showPanel, sees the new state
     * before the 200ms slide ends.
     */
    public void hidePanel()
    {
        if ( !"visible".equals( pager.getTag() ) )
            return;

        if ( animator != null )
            animator.cancel();
        pager.setTag( "gone" );
        animator = ObjectAnimator.ofFloat( this, "translationY", getTranslationY(), keyboardHeight );
        animator.setDuration( 200 );
        animator.setInterpolator( new AccelerateDecelerateInterpolator() );
        // Android calls onAnimationEnd after onAnimationCancel as well, so this flag keeps a
        // cancelled hide from hiding the pager.
        animator.addListener( new AnimatorListenerAdapter()
        {
            boolean cancelled = false;

            @Override
            public void onAnimationEnd( Animator animation )
            {
                // Only a hide that runs to completion drops the pager and returns the translation
                // to 0, ready for the next showPanel.
                if ( !cancelled )
                {
                    pager.setVisibility( GONE );
                    setTranslationY( 0 );
                }
            }

            @Override
            public void onAnimationCancel( Animator animation )
            {
                cancelled = true;
            }
        } );
        animator.start();
    }

    /**
     * These initializers run before the constructor body, so the constructor can pass
     * tabSelectListener to TabBar.
     */
    private final int tabWidth = UiUtils.dpToPxRounded( 48 );
    private final int topBarHeight = UiUtils.dpToPxRounded( 48 );
    /**
     * keyboardHeight stays 0 until setKeyboardChosen records a height; it sets both the pager
     * height and the slide distance. keyboardShown tracks whether the soft keyboard is taken to be
     * up.
     */
    private int keyboardHeight = 0;
    private boolean keyboardShown = false;
    /**
     * The current show or hide animation, kept so that a new one can cancel it.
     */
    private ObjectAnimator animator;

    /**
     * Runs on every selectTab. Tab 0 switches to the keyboard page and asks for the soft input.
     * Any other tab switches page, then hides the soft input if it is up, or slides the panel in
     * if it is hidden, and always sets the collapse arrow up.
     */
    private final ResultCallback< Integer > tabSelectListener = new ResultCallback< Integer >()
    {
        @Override
        public void onResult( Integer integer )
        {
            if ( integer == 0 )
            {
                pager.setCurrentItem( integer, true );
                InputMethodManager imm = ( InputMethodManager ) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.showSoftInput( panelHost.getEditItem().getEditText(), 0 );
            }
            else
            {
                pager.setCurrentItem( integer, true );
                if ( keyboardShown )
                {
                    InputMethodManager imm = ( InputMethodManager ) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow( panelHost.getEditItem().getEditText().getWindowToken(), 0 );
                }
                else if ( !"visible".equals( pager.getTag() ) )
                {
                    showPanel();
                    panelHost.liftAboveKeyboard();
                }
                panelHost.collapseArrow.setIsUp( true );
            }
        }
    };

    /**
     * A fixed-width row with one 56dp text tab per theme group and the indicator strip along its
     * bottom edge. selectTab recolours the tabs, moves the indicator and reports the index.
     */
    public static class TabBar extends ViewGroup
    {
        /**
         * Draws one rounded slider per tab, centred in that tab's share of the width, with the
         * selected slider in the theme colour on top of translucent ones.
         */
        public class TabIndicator extends View
        {

            protected int selectIndex = 0;
            protected int tabCount = 0;

            private int sliderColor = 0x330000FF;
            protected int indicatorHeight;
            protected int sliderWidth;
            private Paint paint = new Paint();

            /**
             * Changing the count can change visibility and slider spacing, so it needs
             * requestLayout; changing only the index needs just a redraw.
             */
            public void setTabRange( int selectIndex, int tabCount )
            {
                this.selectIndex = selectIndex;
                this.tabCount = tabCount;
                updateVisibility();
                requestLayout();
            }

            public void setSelectIndex( int selectIndex )
            {
                this.selectIndex = selectIndex;
                invalidate();
            }

            public void setSliderColor( int sliderColor )
            {
                this.sliderColor = sliderColor;
            }

            public void setIndicatorHeight( int height )
            {
                indicatorHeight = height;
            }

            public void setSliderWidth( int width )
            {
                sliderWidth = width;
            }

            public TabIndicator( Context context )
            {
                super( context );
                paint.setAntiAlias( true );
                setClickable( true );
            }

            /**
             * Height is indicatorHeight, or 3dp when it is unset. The height spec is ignored,
             * which is why TabBar can pass 0 for it.
             */
            @Override
            protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
            {
                int width = MeasureSpec.getSize( widthMeasureSpec );
                setMeasuredDimension( width, indicatorHeight == 0 ? ViewUtil.dpToPx( getContext(), 3 ) : indicatorHeight );
            }

            /**
             * Each tab gets width / tabCount pixels, with the slider centred in it. With TabBar's
             * 280dp width, 5 tabs and a 32dp slider, tab 2's slider starts at 2 * 56 + (56 - 32) /
             * 2 = 124dp. The selected slider is drawn last so it sits on top, and corners use half
             * the indicator height.
             */
            @Override
            protected void onDraw( Canvas canvas )
            {
                if ( tabCount != 0 )
                {
                    int tabWidth = getWidth() / tabCount;
                    int sliderWidth = this.sliderWidth == 0 ? tabWidth : this.sliderWidth;
                    for ( int i = 0; i < tabCount; i++ )
                    {
                        if ( i != selectIndex )
                        {
                            int sliderLeft = tabWidth * i + ( tabWidth - sliderWidth ) / 2;
                            paint.setColor( 0x33000000 );
                            canvas.drawRoundRect( new RectF( sliderLeft, 0, sliderLeft + sliderWidth, canvas.getHeight() ), indicatorHeight / 2, indicatorHeight / 2, paint );
                        }
                    }
                    int selectLeft = selectIndex * tabWidth + ( tabWidth - sliderWidth ) / 2;
                    paint.setColor( UiUtils.getColorCompat( R.color.theme_color ) );
                    canvas.drawRoundRect( new RectF( selectLeft, 0, selectLeft + sliderWidth, canvas.getHeight() ), indicatorHeight / 2, indicatorHeight / 2, paint );
                }
                super.onDraw( canvas );
            }

            /**
             * One tab or none needs no indicator, so it is made invisible.
             */
            private void updateVisibility()
            {
                if ( tabCount <= 1 )
                    setVisibility( INVISIBLE );
                else
                    setVisibility( VISIBLE );
            }
        }

        /**
         * Creates one tab per themeGroups entry, labelled by the group's type; any other type,
         * here the keyboard group, gets the default label. A tap calls selectTab with that tab's
         * index.
         */
        public TabBar( Context context, ResultCallback< Integer > listener )
        {
            super( context );
            tabSelectListener = listener;
            for ( int i = 0; i < themeGroups.length; i ++ )
            {
                final int tabIndex = i;
                TextView tab = new TextView( context );
                tab.setTextColor( 0xFFFFFFFF );
                tab.setTextSize( 14 );
                switch ( themeGroups[ i ].type )
                {
                    case "background":
                        tab.setText( "底色" );
                        break;
                    case "bubble":
                        tab.setText( "气泡" );
                        break;
                    case "foreground":
                        tab.setText( "字体" );
                        break;
                    case "animation":
                        tab.setText( "动效" );
                        break;
                    default:
                        tab.setText( "键盘" );
                        break;
                }
                tab.setGravity( Gravity.CENTER );
                tab.setOnClickListener( new OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        selectTab( tabIndex );
                    }
                } );
                tabViews[ i ] = tab;
                addView( tab );
            }
            indicator = new TabIndicator( context );
            // The count of 5 matches the five entries of themeGroups.
            indicator.setTabRange( 0, 5 );
            indicator.setIndicatorHeight( UiUtils.dpToPxRounded( 2 ) );
            indicator.setSliderWidth( UiUtils.dpToPxRounded( 32 ) );
            addView( indicator );
        }

        private final TextView tabViews[];
        private final TabIndicator indicator;
        private final int tabItemWidth = UiUtils.dpToPxRounded( 56 );
        private ResultCallback< Integer > tabSelectListener;

        {
            // Instance initializers run before the constructor body, so tabViews already exists
            // when the constructor fills it.
            tabViews = new TextView[ themeGroups.length ];
        }

        /**
         * Width is always 56dp times the tab count, 280dp for five, whatever the spec, so the
         * HorizontalScrollView can scroll it when the bar is narrower. Every tab gets the full
         * height.
         */
        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            int height = MeasureSpec.getSize( heightMeasureSpec );
            int fullWidth = tabItemWidth * ( tabViews.length );
            for ( TextView tab : tabViews )
                UiUtils.measureExact( tab, tabItemWidth, height );
            // The indicator is measured at the full width; its own onMeasure sets its height, so 0
            // is passed as the height spec.
            indicator.measure( MeasureSpec.makeMeasureSpec( fullWidth, MeasureSpec.EXACTLY ), 0 );
            setMeasuredDimension( fullWidth, height );
        }

        @Override
        protected void onLayout( boolean changed, int l, int t, int r, int b )
        {
            int left = 0;
            for ( TextView tab : tabViews )
            {
                UiUtils.layoutAt( tab, left, 0 );
                left += tabItemWidth;
            }
            // Laid out last, over the bottom of the tabs.
            UiUtils.layoutAt( indicator, 0, getMeasuredHeight() - indicator.getMeasuredHeight() );
        }

        /**
         * idx must be an index into tabViews. It always reports to the listener, even for the tab
         * already selected, so calls from setKeyboardChosen and page changes also show or hide the
         * keyboard and panel.
         */
        public void selectTab( int idx )
        {
            for ( TextView tab : tabViews )
            {
                if ( tab == tabViews[ idx ] )
                {
                    tab.setTextColor( 0xFF117BFD );
                }
                else
                {
                    tab.setTextColor( 0xFFFFFFFF );
                }
            }
            indicator.setSelectIndex( idx );
            tabSelectListener.onResult( idx );
        }
    }

    /**
     * Static and shared by every panel. The order here fixes the tab labels, the pager pages and
     * the indexes 1 to 4 used by the menu fetch. The keyboard group holds one style 0 with a zero
     * icon size, and the four style groups start empty until the menu is loaded.
     */
    private static final ThemeGroup themeGroups[] = {
            new ThemeGroup( "keyboard", 0, 0, 0 ),
            new ThemeGroup( "bubble", UiUtils.dpToPxRounded( 50 ), UiUtils.dpToPxRounded( 20 ) ),
            new ThemeGroup( "background", UiUtils.dpToPxRounded( 40 ), UiUtils.dpToPxRounded( 20 ) ),
            new ThemeGroup( "foreground", UiUtils.dpToPxRounded( 24 ), UiUtils.dpToPxRounded( 24 ) ),
            new ThemeGroup( "animation", UiUtils.dpToPxRounded( 24 ), UiUtils.dpToPxRounded( 24 ) )
    };
}
