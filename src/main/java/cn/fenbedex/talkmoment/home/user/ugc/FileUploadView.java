/*
 * A card that shows a picked file's icon, background colour and name, and uploads the file through
 * MediaUploader by its info.label as soon as data arrives. setFileData feeds setData, which draws
 * the card and calls startUpload. A finished upload stores the returned URL in fileData.fileUrl,
 * hides the progress overlay and fires the upload-finish listener. A failure posts a toast and
 * shows the retry button of RetryProgressView, whose retry calls startUpload again. getLegoData
 * turns the stored URL into a JSON string, and the delete button only forwards to the delete
 * listener.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import unnamed.MediaUploader;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * A card for customer's uploaded file.
 */

public class FileUploadView extends FrameLayout {
    private ImageView thumbnail;
    private TextView nameText;
    private RetryProgressView progressView;
    private ImageView deleteBtn;

    /**
     * Starts as an empty UgcFile so the getters and getLegoData work before setFileData.
     * setFileData swaps in the caller's object, which this view then writes the URL and info into.
     */
    private UgcFile fileData = new UgcFile();
    /**
     * 6dp of padding around the delete icon enlarges its touch area.
     */
    private int padding = UiUtils.dpToPx(6);
    /**
     * Both listeners are used as plain signals and are always fired with a null exception.
     */
    private ErrorCallback deleteListener;
    private ErrorCallback uploadFinishListener;

    public FileUploadView(Context context) {
        super(context);

        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

        addView(thumbnail);

        nameText = new TextView(context);
        nameText.setTextColor(0xff424242);
        nameText.setTextSize(14);
        nameText.setMaxLines(2);
        nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        addView(nameText);

        progressView = new RetryProgressView(getContext());
        // Retry re-runs startUpload, which repeats the checks there, so a file that already has a
        // URL is not uploaded again.
        progressView.setRetryListener(new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                startUpload();
            }
        });
        addView(progressView);

        deleteBtn = new ImageView(context);
        deleteBtn.setImageResource(R.drawable.ugc_delete);
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteListener != null) {
                    deleteListener.onError(null);
                }
            }
        });
        deleteBtn.setPadding(padding, padding, padding, padding);
        addView(deleteBtn);
    }

    public View getDeleteBtn() {
        return deleteBtn;
    }

    public UgcFile getFileData() {
        return fileData;
    }

    public void startUpload() {
        // Already uploaded
        if (StringUtils.isNotEmpty(fileData.fileUrl)) {
            progressView.setVisibility(GONE);
            return;
        }
        // Without info or a label there is nothing to hand to the uploader, so the overlay is
        // hidden and no upload starts.
        if (fileData.info == null || StringUtils.isEmpty(fileData.info.label)) {
            progressView.setVisibility(GONE);
            return;
        }
        progressView.setVisibility(VISIBLE);

        MediaUploader.getInstance().uploadFile(fileData.info.label, new MediaUploader.ResultCallback() {
            @Override
            public void onComplete(final String url) {
                // A null or empty URL counts as a failed upload.
                if (url != null && !url.equals("")) {
                    // Once the URL is stored, later startUpload calls return early and getLegoData
                    // stops returning an empty string.
                    fileData.fileUrl = url;
                    progressView.setVisibility(GONE);
                    if (uploadFinishListener != null) {
                        uploadFinishListener.onError(null);
                    }
                } else {
                    showUploadError();
                }
            }
        });
    }

    private void showUploadError() {
        // The toast, the hiding of the global progress and the retry button are posted as a
        // BaseTask through TalkUiManager rather than run inside the upload callback.
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                TalkUiManager.getInstance().showRedToast("上传失败，请重试~");
                TalkUiManager.getInstance().hideProgress();
                progressView.showRetry();
            }
        });
    }

    public void setDeleteListener(ErrorCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setUploadFinishListener(ErrorCallback uploadFinishListener) {
        this.uploadFinishListener = uploadFinishListener;
    }


    public String getLegoData() {
        // Returns "" until a URL is stored. Otherwise it returns an object whose only key is
        // "src"; for example, a URL "abc" gives {"src":"abc"}.
        if (StringUtils.isEmpty(fileData.fileUrl)) {
            return "";
        }

        try {
            JSONObject result = new JSONObject();
            result.put("src", fileData.fileUrl);
            return result.toString();
        } catch (JSONException e) {

        }
        return "";
    }

    public void setFileData(UgcFile data) {
        this.fileData = data;
        // A non-null URL hides the overlay here. If info is also set, setData still calls
        // startUpload, which returns early for a non-empty URL.
        if (fileData.fileUrl != null) {
            progressView.setVisibility(GONE);
        }
        if (fileData.info != null) {
            setData(fileData.info);
        }
    }

    private void setData(UgcFile.FileInfo info) {
        // When called from setFileData this writes info back onto the same object, then redraws
        // the card from it.
        this.fileData.info = info;
        thumbnail.setImageResource(fileData.getIconRes());
        setBackgroundColor(fileData.getIconColor());
        nameText.setText(fileData.info.fileName);

        startUpload();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int iconWidth = UiUtils.dpToPxRounded(38);
        int iconHeight = UiUtils.dpToPxRounded(48);
        UiUtils.measureExact(thumbnail, iconWidth, iconHeight);

        // The name is measured 16dp narrower than the card with unspecified height, so it wraps to
        // at most two lines with a middle ellipsis.
        nameText.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(16), MeasureSpec.EXACTLY),
                MeasureSpec.UNSPECIFIED);

        // The progress overlay covers the whole card.
        UiUtils.measureExact(progressView, width, height);
        UiUtils.measureSquare(deleteBtn, UiUtils.dpToPx(28));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The thumbnail is centred horizontally, 10dp from the top.
        UiUtils.layoutAt(thumbnail, (getMeasuredWidth() - thumbnail.getMeasuredWidth()) / 2,
                UiUtils.dpToPxRounded(10));

        // Reads thumbnail.getBottom(), so the thumbnail must be laid out first. The name is
        // centred 12dp below it.
        UiUtils.layoutAt(nameText, (getMeasuredWidth() - nameText.getMeasuredWidth()) / 2,
                thumbnail.getBottom() + UiUtils.dpToPxRounded(12));

        UiUtils.layoutAt(progressView, 0, 0);

        // The delete button sits in the top-right corner.
        int deleteX = getMeasuredWidth() - deleteBtn.getMeasuredWidth();
        UiUtils.layoutAt(deleteBtn, deleteX, 0);
    }
}
