/*
 * Shows the detail page of one shared file: a cover bar, then the type icon, name, upload date,
 * publisher and size stacked in the center, with one action button below. The constructor fills
 * the labels from the UgcFile, fetches the publisher's display name asynchronously, and picks the
 * button state by checking whether a file of that name already sits in the download directory. The
 * button moves among three states, download, downloading and open; a download started from it
 * switches to open on success or back to download on failure.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.StoragePaths;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import unnamed.UiUtils;
import unnamed.UserManager;
import unnamed.UserProfile;

import zmcn.fenbedex.zm.R;

public class FileItemView extends FrameLayout {

    /**
     * Must be a parsed UgcFile, since the constructor reads info and getIconRes without null
     * checks.
     */
    UgcFile file;

    TitleBar2 coverView;
    ImageView icon;
    TextView nameView;
    TextView dateView;
    TextView publisherView;
    TextView sizeView;
    TextView actionButton;

    public FileItemView(@NonNull Context context, UgcFile file) {
        super(context);
        this.file = file;

        setBackgroundColor(0xFFFFFFFF);

        coverView = new TitleBar2(getContext());
        addView(coverView);

        icon = new ImageView(getContext());
        // The icon follows the file type, and unknown types get the generic icon.
        icon.setImageResource(file.getIconRes());
        addView(icon);

        nameView = new TextView(getContext());
        nameView.getPaint().setFakeBoldText(true);
        nameView.setTextSize(16);
        nameView.setTextColor(0xFF424242);
        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nameView.setText(file.info.fileName);
        addView(nameView);

        dateView = new TextView(getContext());
        dateView.setTextSize(14);
        dateView.setTextColor(0xFF424242);
        dateView.setSingleLine();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
        // uploadTime is read as milliseconds since the epoch, so 0 shows the epoch date.
        dateView.setText("上传时间：" + formatter.format(new Date(file.info.uploadTime)));
        addView(dateView);

        publisherView = new TextView(getContext());
        publisherView.setTextSize(14);
        publisherView.setTextColor(0xFF424242);
        publisherView.setGravity(Gravity.CENTER_HORIZONTAL);
        publisherView.setSingleLine();
        publisherView.setEllipsize(TextUtils.TruncateAt.END);
        publisherView.setText("发布者：");
        // The label first shows only the prefix; the name is filled in when the profile arrives,
        // and an error or a null profile leaves the prefix as it is.
        UserManager.getInstance().fetchUserProfile(file.info.publisherUid, new ArgErrorCallback<UserProfile>() {
            @Override
            public void onError(Exception e, UserProfile profile) {
                if(e != null || profile == null)
                    return;
                publisherView.setText("发布者：" + profile.getDisplayName());
                // The new text can change the label's measured size, so a layout pass is requested
                // as well as a redraw.
                publisherView.requestLayout();
                publisherView.invalidate();
            }
        });
        addView(publisherView);

        sizeView = new TextView(getContext());
        sizeView.setTextSize(14);
        sizeView.setTextColor(0xFF424242);
        sizeView.setSingleLine();
        sizeView.setText("文件大小：" + formatSize(file.info.size));
        addView(sizeView);

        actionButton = new TextView(getContext());
        actionButton.setGravity(Gravity.CENTER);
        addView(actionButton);

        // The local path is the download directory plus the file name, so two files with the same
        // name map to the same local file.
        if(StoragePaths.fileExists(StoragePaths.getDownloadDir() + File.separator + file.info.fileName)) {
            showOpenButton(StoragePaths.getDownloadDir() + File.separator + file.info.fileName);
        } else {
            showDownloadButton();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A spec of 0 is unspecified, so the cover, date and size views take their natural height;
        // name and publisher get an exact width 32 dp narrower than the page so long text is
        // ellipsized.
        coverView.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(icon, UiUtils.dpToPxRounded(64), UiUtils.dpToPxRounded(80));
        nameView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(32), MeasureSpec.EXACTLY), 0);
        publisherView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(32), MeasureSpec.EXACTLY), 0);
        dateView.measure(0, 0);
        sizeView.measure(0, 0);
        UiUtils.measureExact(actionButton, UiUtils.dpToPxRounded(164), UiUtils.dpToPxRounded(38));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each view below is placed from the bottom of the one above it, so this order must be
        // kept; moving one view shifts every later one.
        UiUtils.layoutAt(coverView, 0, 0);

        UiUtils.alignHorizontally(icon, this, coverView.getBottom() + UiUtils.dpToPxRounded(72));
        UiUtils.alignHorizontally(nameView, this, icon.getBottom() + UiUtils.dpToPxRounded(12));
        UiUtils.alignHorizontally(dateView, this, nameView.getBottom() + UiUtils.dpToPxRounded(12));
        UiUtils.alignHorizontally(publisherView, this, dateView.getBottom() + UiUtils.dpToPxRounded(4));
        UiUtils.alignHorizontally(sizeView, this, publisherView.getBottom() + UiUtils.dpToPxRounded(4));

        UiUtils.alignHorizontally(actionButton, this, sizeView.getBottom() + UiUtils.dpToPxRounded(92));
    }

    /**
     * Uses binary units and integer division, so fractions are dropped: 1023 gives "1023byte",
     * 1536 gives "1k" and 2621440 gives "2MB".
     */
    private String formatSize(long size) {
        if(size < (1 << 10)) {
            return size + "byte";
        } else if(size < (1 << 20)) {
            return (size / 1024) + "k";
        } else {
            return (size / 1024 / 1024) + "MB";
        }
    }

    /**
     * Clearing the listener makes taps do nothing while a download runs, so one tap starts at most
     * one download.
     */
    public void showDownloading() {
        actionButton.setTextColor(0xFF117BFD);
        actionButton.setTextSize(18);
        actionButton.setText("下载中...");
        actionButton.setBackground(null);
        actionButton.setOnClickListener(null);
    }

    public void showDownloadButton() {
        actionButton.setTextColor(0xFFFFFFFF);
        actionButton.setTextSize(15);
        actionButton.setText("开始下载");
        actionButton.setBackgroundResource(R.drawable.radius_theme_8);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDownloading runs before downloadFile, whose result may come at once. While
                // the view is still attached, the open button replaces the label, or on a failure
                // (null) the download button comes back.
                showDownloading();
                FileChooser.downloadFile(getContext(), file, new ResultCallback<String>() {
                    @Override
                    public void onResult(String path) {
                        if(getParent() != null) {
                            if (path == null) {
                                showDownloadButton();
                            } else {
                                showOpenButton(path);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The listener captures path, so the button keeps opening that path until another state
     * replaces it.
     */
    public void showOpenButton(final String path) {
        actionButton.setTextColor(0xFFFFFFFF);
        actionButton.setTextSize(15);
        actionButton.setText("用其他应用打开");
        actionButton.setBackgroundResource(R.drawable.radius_theme_8);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = FileChooser.getOpenIntent(path);
                // A null intent from FileChooser is reported with a red toast saying the file does
                // not exist.
                if (intent == null) {
                    TalkUiManager.getInstance().showRedToast("文件不存在");
                    return;
                }
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    TalkUiManager.getInstance().showRedToast("没有可打开此文件的应用");
                }
            }
        });
    }
}
