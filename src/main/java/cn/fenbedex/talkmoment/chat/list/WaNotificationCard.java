/*
 * Shows a centered notice in the chat list: the model's text sits in a rounded background up to
 * 226 dp wide, with 20 dp of padding above and below. mCheckBoxBg is moved from the base card's
 * content onto this card, where it spans the full height at the right edge.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaNotificationCard extends WaChatBasicCard {
    private int mPadding = UiUtils.dpToPx( 20 );
    private NotificationContent mContentView;

    public WaNotificationCard(Context context) {
        super( context, "notification" );

        // mCheckBoxBg is removed first so it can be added to the card itself. Adding it after
        // mContentView draws it above the notice.
        mCardContent.removeView( mCheckBoxBg );
        mContentView = new NotificationContent( getContext() );
        addView( mContentView );

        addView( mCheckBoxBg );
    }

    @Override
    public void setModel(ChatListModel model) {
        super.setModel(model);

        // Rebinds the text on every call, with no same-model check.
        mContentView.bindText( model.getData() );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize( widthMeasureSpec );
        mContentView.measure( widthMeasureSpec, heightMeasureSpec );

        // The height is the notice's height plus mPadding above and below; a 30 px notice with 60
        // px padding gives 150 px.
        setMeasuredDimension( width, mContentView.getMeasuredHeight() + mPadding * 2 );

        // mCheckBoxBg is mCheckBoxBg.minHeight wide and as tall as the card. It is measured after
        // setMeasuredDimension so that getMeasuredHeight already holds the new height.
        UiUtils.measureExact( mCheckBoxBg, mCheckBoxBg.minHeight, getMeasuredHeight() );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = ( getMeasuredWidth() - mContentView.getMeasuredWidth() ) / 2;
        UiUtils.layoutAt( mContentView, x, mPadding );

        UiUtils.layoutAt( mCheckBoxBg, getMeasuredWidth() - mCheckBoxBg.getMeasuredWidth(), 0 );
    }

    @Override
    public ViewGroup getContent() {
        return null;
    }

    class NotificationContent extends ViewGroup {
        private TextView textView;
        private int maxWidth;

        public NotificationContent(Context context) {
            super(context);

            int padding = UiUtils.dpToPx( 8 );
            maxWidth = UiUtils.dpToPx( 226 );

            textView = new TextView( getContext() );
            textView.setBackgroundResource( R.drawable.notification_card_bg );
            textView.setTextSize( 10 );
            int halfPadding = padding / 2;
            textView.setPadding( padding, halfPadding, padding, halfPadding );
            textView.setTextColor( Color.WHITE );
            textView.setGravity( Gravity.CENTER );

            addView( textView );
        }

        /**
         * Uses the "text" field of a JSON object. If parsing fails or the field is missing, data
         * keeps its original value and the raw string is shown.
         */
        public void bindText( String data ) {
            if( ClickGuard.isJsonObject( data ) ) {
                try {
                    JSONObject jo = new JSONObject( data );
                    data = jo.getString( "text" );
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            textView.setText( data );
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize( widthMeasureSpec );
            // The text wraps within maxWidth and takes its full height. The content itself keeps
            // the full width so that onLayout can center the text in it.
            textView.measure( MeasureSpec.makeMeasureSpec( maxWidth, MeasureSpec.AT_MOST ), 0 );
            setMeasuredDimension( width, textView.getMeasuredHeight() );
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int x = ( getMeasuredWidth() - textView.getMeasuredWidth() ) / 2;
            UiUtils.layoutAt( textView, x, 0 );
        }
    }
}
