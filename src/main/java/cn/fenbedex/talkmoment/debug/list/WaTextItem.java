/*
 * Debug row that shows the model's text below its title and keeps it current. It observes the
 * bound item and rewrites the text whenever the item notifies its observers. Registered as view
 * type 0.
 */
package cn.fenbedex.talkmoment.debug.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import unnamed.ObservableText;

public class WaTextItem extends WaBaseDebugItem implements Observer {
    private TextView mState;

    private ObservableText mObserved;

    TextContentView mTextContent;

    public WaTextItem(@NonNull Context context) {
        super(context, 0);
    }

    @Override protected View getContent() {
        mTextContent = new TextContentView(getContext());
        return mTextContent;
    }

    @Override protected void onModelChanged(ObservableText debugItem) {
        // Detach from the previous item so its later changes do not overwrite this row.
        if (mObserved != null) {
            mObserved.deleteObserver(this);
        }
        mObserved = debugItem;
        debugItem.addObserver(this);
        mState.setText(debugItem.text);
    }

    /**
     * Only ObservableText notifications update the text.
     */
    @Override public void update(Observable o, Object arg) {
        if (o instanceof ObservableText) {
            mState.setText(((ObservableText)o).text);
        }
    }

    class TextContentView extends FrameLayout {
        public TextContentView(@NonNull Context context) {
            super(context);

            mState = getCommentTextView();
            addView(mState);
        }

        /**
         * The text fills the row width and sets the height; FrameLayout's own layout places it at
         * the top left.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
            mState.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(totalWidth, mState.getMeasuredHeight());
        }
    }
}
