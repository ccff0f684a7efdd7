/*
 * Draws the footer placed under shared chat cards: a fixed QR code image beside a one-line hint.
 * It takes the given width and a height of the 50dp code plus 24dp above and below. It lays the
 * pair out as one centred row, with the hint vertically centred.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ShareFooterView extends FrameLayout {
    private ImageView qrCodeView;
    private TextView hintView;

    private int qrCodeSize = UiUtils.dpToPx(50);
    private int spacing = UiUtils.dpToPx(24);

    public ShareFooterView(@NonNull Context context) {
        super(context);
        qrCodeView = new ImageView(context);
        qrCodeView.setImageResource(R.drawable.qrcode);
        addView(qrCodeView);
        hintView = new TextView(context);
        hintView.setTextSize(14);
        hintView.setText("快来小趣App，看机器人聊天");
        addView(hintView);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(qrCodeView, qrCodeSize, qrCodeSize);
        // The hint may use whatever width remains after the code and three gaps. For example, at
        // 360px width, with a 50px code and 24px gaps, it gets up to 360 − 50 − 72 = 238px.
        int textWidth = w - qrCodeSize - 3 * spacing;
        hintView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), 0);
        setMeasuredDimension(w, qrCodeSize + 2 * spacing);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The width left over after the code, the hint and the one gap between them is split
        // equally on both sides.
        int maxWidth = getMeasuredWidth() - qrCodeView.getMeasuredWidth() - hintView.getMeasuredWidth() - spacing;
        int marginLeft = maxWidth / 2;
        UiUtils.layoutAt(qrCodeView, marginLeft, spacing);
        int x = marginLeft + qrCodeView.getMeasuredWidth() + spacing;
        int y = (getMeasuredHeight() - hintView.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(hintView, x, y);
    }
}
