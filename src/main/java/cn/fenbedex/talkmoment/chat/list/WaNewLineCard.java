/*
 * Draws a fixed 40 dp row that holds a centered, rounded, translucent-black label. The label's
 * text comes from the model's data: the "text" field of a JSON object, or else the raw string.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.UiUtils;

public class WaNewLineCard extends WaChatBasicCard {
    private int mHeight = UiUtils.dpToPx(40);

    TextView mTextView;
    private int mIconSize = UiUtils.dpToPx( 12 );
    private int mPaddingTop = UiUtils.dpToPx( 16 );
    private int mGap = UiUtils.dpToPx( 6 );

    public WaNewLineCard( Context context ) {
        super( context, "new_line" );

        mTextView = new TextView( getContext() );
        mTextView.setTextSize( 12 );
        mTextView.setTextColor( Color.WHITE );
        mTextView.setGravity( Gravity.CENTER );
        mTextView.setPadding( UiUtils.dpToPxRounded( 16 ), 0, UiUtils.dpToPxRounded( 16 ), 0 );
        addView( mTextView );

        UiUtils.setRoundedBackground( mTextView, 0x66000000, UiUtils.dpToPxRounded( 12 ) );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize( widthMeasureSpec );

        // A width spec of 0 is UNSPECIFIED, so the label takes its text's full width plus 16 dp of
        // padding on each side, at a fixed height of 24 dp. The row ignores its own height spec.
        mTextView.measure( 0, MeasureSpec.makeMeasureSpec( UiUtils.dpToPxRounded( 24 ), MeasureSpec.EXACTLY ) );

        setMeasuredDimension( width, mHeight );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The label is centered horizontally, 16 dp from the top. Together with its 24 dp height,
        // that fills the 40 dp row down to the bottom edge.
        int x = ( getMeasuredWidth() -  mTextView.getMeasuredWidth() ) / 2;
        UiUtils.layoutAt( mTextView, x, mPaddingTop );
    }

    @Override
    public void setModel( ChatListModel model ) {
        // Binds without calling the base setModel; it only stores the model and registers this
        // card on it.
        mModel = model;
        mModel.setCard( this );

        //展开状态下使用半透明文字颜色
        if( model.isExpanded ) {
            mTextView.setTextColor( 0x99FFFFFF );
        } else {
            mTextView.setTextColor( Color.WHITE );
        }

        String data = model.getData();
        if( ClickGuard.isJsonObject( data ) ) {
            try {
                JSONObject jo = new JSONObject( data );
                mTextView.setText( jo.getString( "text" ) );
            } catch (JSONException e) {
                e.printStackTrace();
                mTextView.setText( data );
            }
        } else {
            mTextView.setText( data );
        }
    }

    @Override
    public FrameLayout getContent() {
        // There is no content view here; the label is a direct child of this card.
        return null;
    }
}
