package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;

/**
 * Dark overlay over an item being uploaded. It shows the percent done, or after a failure a
 * "重新上传" text that runs the retry listener when tapped.
 */
public class RetryProgressView extends FrameLayout {
    private TextView textView;
    private ErrorCallback retryListener;
    private boolean retryShown;

    public RetryProgressView(Context context) {
        super(context);
        setBackgroundColor(0x80000000);
        textView = new TextView(context);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(14);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!retryShown) {
                    return;
                }
                retryShown = false;
                textView.setText("");
                if (retryListener != null) {
                    retryListener.onError(null);
                }
            }
        });
    }

    public void setRetryListener(ErrorCallback listener) {
        this.retryListener = listener;
    }

    /**
     * Image uploads report 0 to 100, video uploads a fraction from 0 to 1; both show as a percent.
     */
    public void setProgress(float progress) {
        int percent = (int) (progress <= 1 ? progress * 100 : progress);
        retryShown = false;
        textView.setText(percent + "%");
    }

    public void showRetry() {
        retryShown = true;
        setVisibility(VISIBLE);
        textView.setText("重新上传");
    }
}
