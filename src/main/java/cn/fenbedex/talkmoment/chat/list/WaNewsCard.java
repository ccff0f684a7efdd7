/*
 * Shows a news link in the chat list as a blue title that shares a web page when tapped. setModel
 * reads the card JSON from the model's data, builds a ChatCardModel from it, and puts the trimmed
 * title with a trailing separator into mText. mText lives in the TitleLayout that getContent
 * returns. TitleLayout sizes itself to the title, at least 36 dp tall, with a hidden background
 * view behind it. Taps on the card and on the title both run onClick, which fills in updateTime
 * before sharing.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.data.SourceCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.ShareManager;
import unnamed.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class WaNewsCard extends WaChatBasicCard implements INoProGuard {
    private ChatCardModel mFireworksModel;
    private static final int SINGLE_BITMAP_WIDTH = 48;
    private static final int SINGLE_BITMAP_HEIGHT = 48;
    private String mImgUrl = "";
    private IconState mHasIconState;
    private IconState mNoIconState;
    private IconState mCurrentState;
    private TitleLayout mContentView;
    protected TextView mText;
    private View mTextBg;
    private int mSourceIconSize;
    private int mSingleBitmapWidth;
    private int mSingleBitmapHeight;

    interface IconState {
        public void apply();
    }


    public WaNewsCard(Context context) {
        super( context, "news" );

        mContentView = new TitleLayout( context );
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                WaNewsCard.this.onClick();
            }
        });
    }

    /**
     * Sets the vertical padding to 12 dp and converts the 15 dp source icon size and the 48 dp
     * bitmap sizes to pixels.
     */
    @Override
    protected void initResource() {
        super.initResource();

        mPaddingY = UiUtils.dpToPx( 12 );
        mSourceIconSize = UiUtils.dpToPx( 15 );
        mSingleBitmapWidth = UiUtils.dpToPx( SINGLE_BITMAP_WIDTH );
        mSingleBitmapHeight = UiUtils.dpToPx( SINGLE_BITMAP_HEIGHT );
    }

    @Override
    public FrameLayout getContent() {
        return mContentView;
    }

    public TextView getTextView() {
        return mText;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);

        // When the super call has set mIsSameModel, the title is left unchanged.
        if( mIsSameModel ) return;

        String data = model.getData();
        JSONObject jo = null;

        // The data may be a JSON array, of which only the first object is used, or a single JSON
        // object. If it is neither, or parsing fails, jo stays null and ChatCardModel receives
        // null.
        if( ClickGuard.isJsonArray( data ) ) {
            try {
                JSONArray arr = new JSONArray( data );
                jo = arr.getJSONObject(0);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        if( ClickGuard.isJsonObject( data ) ) {
            try {
                jo = new JSONObject( data );
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        mFireworksModel = new ChatCardModel( jo );
        String title = mFireworksModel.title.trim();

        // The four spaces and the dot are appended after trimming, so the title always ends with
        // this separator.
        title += "    ·";
        mText.setText( title );
        mText.requestLayout();
        // checkLastLine runs again 200 ms later through TalkUiManager, after requestLayout has had
        // time to rebuild the text layout; it also runs on every onLayout.
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                mContentView.checkLastLine();
            }
        }, 200L );
    }

    private void setSourceImage( String url, ImageView imageView ) {
        if( imageView == null ) return;
        if( ClickGuard.isContextDestroyed( getContext() ) ) return;

        RequestOptions options1 = new RequestOptions().diskCacheStrategy( DiskCacheStrategy.DATA )
                .transform(new CircleCropTransformation(WaApplication.appContext, mSourceIconSize));
        Glide.with(getContext())
                .load(url)
                .apply(options1)
                .into(imageView);
    }

    private void getSourceIconUrl( String name, final ImageView imageView ) {
        String url = "https://api.example/source/get/by/name?name=" + name;
        ApiClient.get( url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                Log.d( "yyy", "新闻来源 Image:" + result );
                if( result == null ) return;
                try {
                    JSONObject jo = new JSONObject( result );
                    int errNo = jo.optInt( "err_no", -1 );
                    if( errNo != 0 ) return;
                    jo = jo.optJSONObject( "result" );
                    if( jo != null ) {
                        String sourceName = jo.getString( "name" );
                        String avatarUrl = jo.getString( "avatar" );
                        if( sourceName != null && avatarUrl != null ) {
                            SourceCache.getInstance().put( sourceName, avatarUrl );
                            setSourceImage( avatarUrl, imageView );
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } );
    }

    public void onClick() {
        // Repeated fast taps are ignored.
        if( ClickGuard.isFastClick() ) return;

        Object model = mModel.getModel();
        if( model instanceof ChatItemModel ) {
            // updateTime takes the chat item's id when the model is a ChatItemModel.
            mFireworksModel.updateTime = ((ChatItemModel) model).id;
        }

        // A value of 0 or -1 falls back to getLegoId() of the state model. For example, an item id
        // of -1 is replaced this way.
        if( mFireworksModel.updateTime == 0 || mFireworksModel.updateTime == -1 ) {
            mFireworksModel.updateTime = mModel.getStateModel().getLegoId();
        }

        // Sharing happens only when the card's url is not the empty string.
        if( mFireworksModel != null && !"".equals( mFireworksModel.url ) ) {
            ShareManager.getInstance().shareWeb( mFireworksModel );
        }
    }

    private String getTitle( String content ) {
        JSONObject jo = null;
        try {
            jo = new JSONObject(content);
            if (jo.has("title")) {
                return jo.getString("title");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * Creates mTextBg and mText as its children. Because the outer constructor builds this layout,
     * both views exist as soon as the card is constructed.
     */
    class TitleLayout extends FrameLayout {
        private int minHeight = UiUtils.dpToPx( 36 );

        public TitleLayout( Context context ) {
            super( context );

            mTextBg = new View( context );
            mTextBg.setVisibility( View.GONE );
            addView( mTextBg );

            mText = new TextView( getContext() );
            mText.setEllipsize( TextUtils.TruncateAt.END );
            mText.setTextSize( getSize( R.dimen.lv_item_title ) );
            mText.setGravity( Gravity.TOP );
            mText.setIncludeFontPadding(false);
            mText.setTextColor( 0xFF5DA2FF );
            // This second setGravity replaces the TOP set above, so the text is centered
            // vertically.
            mText.setGravity( Gravity.CENTER_VERTICAL );
            mText.setPadding( mPaddingX, mPaddingY, mPaddingX, mPaddingY );
            mText.setLineSpacing( 0, 1.2f );

            addView(mText);
            // Long presses on the title are consumed and do nothing.
            mText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });

            mHasIconState = new IconState() {
                @Override
                public void apply() {
                    refresh();
                }

                public void refresh() {

                }
            };
            mNoIconState = new IconState() {
                @Override
                public void apply() {
                    refresh();
                }

                public void refresh() {
                    if( mFireworksModel == null ) return;
                }
            };

            mCurrentState = mHasIconState;
            mCurrentState.apply();

            // Taps on the title area run the same onClick as taps on the card.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    WaNewsCard.this.onClick();
                }
            });
        }

        /**
         * The parent's width becomes an AT_MOST limit, so the title wraps to its text within that
         * width. The 0 height spec is UNSPECIFIED, so the title takes as many lines as it needs.
         * The layout takes the title's width and the larger of its height and 36 dp; a 20 dp
         * single line still gives 36 dp. mTextBg is measured 1 dp taller than that.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int specWidth = MeasureSpec.getSize( widthMeasureSpec );
            widthMeasureSpec = MeasureSpec.makeMeasureSpec( specWidth, MeasureSpec.AT_MOST );

            mText.measure( widthMeasureSpec, 0 );
            int height = Math.max( mText.getMeasuredHeight(), minHeight );
            int width = mText.getMeasuredWidth();

            UiUtils.measureExact( mTextBg, width, height + ViewUtil.dipToPx( getContext(), 1 ) );
            setMeasuredDimension( width, height );
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Both children are centered vertically. Because mTextBg is taller, its top lands
            // above zero. For example, if 1 dp is 3 px, (h-(h+3))/2 gives -1 under integer
            // division.
            int y = ( getMeasuredHeight() - mText.getMeasuredHeight() ) / 2;
            UiUtils.layoutAt( mTextBg, 0, ( getMeasuredHeight() - mTextBg.getMeasuredHeight() ) / 2 );
            UiUtils.layoutAt( mText, 0, y );

            checkLastLine();
        }

        public void checkLastLine() {
            Layout layout = mText.getLayout();
            // Returns early while mText has no text layout yet.
            if( layout == null ) return;
            int lastLineIndex = layout.getLineCount() - 1;

            Rect r = new Rect();
            layout.getLineBounds( lastLineIndex, r );
            layout.getLineTop(lastLineIndex);
            layout.getLineRight(lastLineIndex);
        }
    }
}
