/*
 * Builds the fans-group editing header: a title bar, a divider, a scroll view and a confirm button
 * at the bottom, all measured and placed by hand. Two nested layouts read their sizes from the
 * owning header's dimension fields: GroupNameLayout (avatar and name field) and FansGroupBody
 * (text, privacy settings and footer). While attached, the header listens on EventCenter. Each
 * event is compressed into the data directory and uploaded through MediaUploader, and for the
 * group-avatar mode the uploaded image is shown.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import unnamed.StringUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.StoragePaths;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.home.user.fans.detail.PrivacySettingsView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.io.File;

import unnamed.BusListener;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.CompressCallback;
import unnamed.Compressor;
import com.bumptech.glide.Glide;
import unnamed.ItemInfo;
import unnamed.MediaUploader;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;
import unnamed.ViewMarginHelper;
import unnamed.EventCenter;

import zmcn.fenbedex.zm.R;

public class FansGroupHeader extends FrameLayout implements BusListener {

    /**
     * Writes into headerInfo's EditText, so headerInfo must be non-null before this method or
     * getNameText is called.
     */
    public void setNameText(String name) {
        headerInfo.setName(name);
    }

    public String getNameText() {
        return headerInfo.getName();
    }

    /**
     * Side inset used by FansGroupBody; it is also the body's top offset, and half of it again is
     * added to indent the description and edit text.
     */
    private int horizontalPadding;
    private int avatarSize;
    private int editSpacing;
    /**
     * Height of the confirm button and of the band kept free for it at the bottom.
     */
    private int buttonHeight;

    private WaFansGroupHeaderView headerView;
    private TitleBar2 titleBar;
    private View divider;

    private ScrollView scrollView;

    private Button confirmButton;
    private GroupNameLayout headerInfo;

    private String groupBackground;

    public void setGroupBackground(String groupBackground) {

        this.groupBackground = groupBackground;

        StringUtils.isEmpty(groupBackground);

        new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public void setFansGroupHeaderView(WaFansGroupHeaderView headerView) {
        this.headerView = headerView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child gets an exact size, and the title bar is measured first because the scroll
        // view gets the height left after the title bar and the button. For example, H 1920, title
        // bar 168 and button 144 give a 1608px scroll view.
        int W = MeasureSpec.getSize(widthMeasureSpec);
        int H = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(titleBar, W, 0);
        UiUtils.measureExact(divider, W, UiUtils.dpToPx(1));
        UiUtils.measureExact(scrollView, W, H - buttonHeight - titleBar.getMeasuredHeight());
        UiUtils.measureExact(confirmButton, W, buttonHeight);

        setMeasuredDimension(W, H);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(divider, 0, titleBar.getBottom());
        // The scroll view starts 12dp below the title bar, so the 1dp divider sits inside that
        // gap.
        UiUtils.layoutAt(scrollView, 0, titleBar.getBottom() + UiUtils.dpToPx(12));

        int pos = getMeasuredHeight() - buttonHeight;
        UiUtils.layoutAt(confirmButton, 0, pos);
    }

    @Override
    public void onEvent(Object message) {
        // Every message from EventCenter is cast without a check, so a message that is not an
        // ItemInfo throws ClassCastException here.
        ItemInfo itemInfo = (ItemInfo) message;

        // Copied into a local so the upload callback, which runs only after compression and upload
        // finish, still sees this event's kind.
        int kind = itemInfo.kind;

        Compressor.with(getContext()).load(itemInfo.text).setTargetDir(StoragePaths.getDataDir()).setCallback(new CompressCallback() {
            @Override
            public void onSuccess(File file, int width, int height) {
                MediaUploader.getInstance().enqueueUpload(file.getAbsolutePath(), new MediaUploader.UploadCallback() {
                    @Override
                    public void onSuccess(String url) {
                        // Only the group-avatar mode changes the view; images picked in other
                        // modes are uploaded but their URL is dropped.
                        if (kind == WaPictureSelectActivity.MODE_GROUP_AVATAR) {
                            headerInfo.loadAvatar(url);
                        }
                    }

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onProgress(double progress, String url) {

                    }
                });
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onError(Throwable e) {

            }
        }).launch();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so onEvent is reached only while the
        // header is attached.
        EventCenter.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        EventCenter.getInstance().removeListener(this);
    }

    protected FansGroupHeader() {
        super(null);
    }

    /**
     * Avatar-and-name block: a 24dp title, the round avatar 12dp below it, a 240dp divider
     * starting 100dp from the left, and the name EditText placed relative to that divider.
     */
    class GroupNameLayout extends FrameLayout {
        // header whose shared dimensions this layout uses
        FansGroupHeader owner;
        private String avatarUrl;
        private ImageView avatarView;
        private TextView titleView;
        private View divider;
        private EditText nameEditText;

        public void setName(String name) {
            nameEditText.setText(name);
        }

        public String getName() {
            return nameEditText.getText().toString();
        }

        public void loadAvatar(String url) {
            // The URL is stored before the destroyed-context check, so avatarUrl changes even when
            // no image request is made.
            avatarUrl = url;

            // Cropping to owner.avatarSize keeps the decoded bitmap the same size that onMeasure
            // gives the avatar view.
            CircleCropTransformation transformation = new CircleCropTransformation(WaApplication.appContext, owner.avatarSize);

            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.group_default_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(transformation);

            // No image request is made when ClickGuard.isContextDestroyed reports true for this context.
            if (ClickGuard.isContextDestroyed(getContext())) return;

            Glide.with(getContext()).load(url).apply(options).into(avatarView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int W = MeasureSpec.getSize(widthMeasureSpec);
            int H = MeasureSpec.getSize(heightMeasureSpec);

            UiUtils.measureExact(avatarView, owner.avatarSize, owner.avatarSize);
            UiUtils.measureExact(titleView, W, UiUtils.dpToPx(24));
            UiUtils.measureExact(divider, UiUtils.dpToPx(240), UiUtils.dpToPx(1));
            UiUtils.measureExact(nameEditText, W, owner.editSpacing);

            setMeasuredDimension(W, H);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(titleView, UiUtils.dpToPx(16), 0);
            UiUtils.layoutAt(avatarView, UiUtils.dpToPx(16), titleView.getBottom() + UiUtils.dpToPxRounded(12));
            UiUtils.layoutAt(divider, UiUtils.dpToPx(100), titleView.getBottom() + UiUtils.dpToPx(60));
            // Placed from divider.getBottom(), so the divider must be laid out first. In dp terms
            // the title ends at 24, the divider spans 84 to 85, and the field's top lands at 49.
            UiUtils.layoutAt(nameEditText, UiUtils.dpToPx(95), divider.getBottom() - UiUtils.dpToPx(36));
        }

        protected GroupNameLayout() {
            super(null);
        }
    }

    /**
     * Content block whose height is added up from its children rather than taken from the parent's
     * spec.
     */
    class FansGroupBody extends FrameLayout {
        // header whose shared dimensions this layout uses
        FansGroupHeader owner;
        private ViewMarginHelper spacer;
        private TextView titleView;
        private TextView descView;
        private EditText editText;

        private PrivacySettingsView detailView;
        private TextView footerView;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int W = MeasureSpec.getSize(widthMeasureSpec);

            int H = 0;

            // Text width leaves horizontalPadding on both sides; for example, 1080px with 48px
            // padding gives 984px.
            int Wtext = W - owner.horizontalPadding * 2;

            // Passing the UNSPECIFIED constant as both specs lets the description take its natural
            // size, with no limit on width or height.
            descView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            H += descView.getMeasuredHeight() + spacer.getBottomMargin(descView);
            if (editText.getVisibility() == View.VISIBLE) {
                UiUtils.measureExact(editText, Wtext, owner.editSpacing);
                H += editText.getMeasuredHeight() + spacer.getTopMargin(editText);
            }

            UiUtils.measureExact(titleView, W, UiUtils.dpToPx(24));
            UiUtils.measureExact(detailView, W, UiUtils.dpToPx(200));
            H += titleView.getMeasuredHeight() + detailView.getMeasuredHeight();
            UiUtils.measureExact(footerView, W - owner.horizontalPadding * 2, UiUtils.dpToPx(400));

            H += footerView.getMeasuredHeight() + spacer.getSpacing();

            H += getPaddingBottom();

            setMeasuredDimension(W, H);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            int startX = owner.horizontalPadding;
            int startY = owner.horizontalPadding;

            UiUtils.layoutAt(titleView, startX, startY);

            // The description and edit text are indented half a padding more than the title; for
            // example, a padding of 32 puts them at x 48.
            int x = startX + owner.horizontalPadding / 2;

            UiUtils.layoutAt(detailView, 0, titleView.getBottom());
            UiUtils.layoutAt(descView, x, startY);

            startY += descView.getMeasuredHeight() + spacer.getBottomMargin(descView);

            // Default footer position is 32dp below the detail view. When the edit text is
            // visible, this is replaced by a spot right under the edit text, which itself starts
            // at the detail view's bottom.
            UiUtils.layoutAt(footerView, UiUtils.dpToPx(16), detailView.getBottom() + UiUtils.dpToPx(32));

            if (editText.getVisibility() == View.VISIBLE) {
                UiUtils.layoutAt(editText, x, detailView.getBottom());
                UiUtils.layoutAt(footerView, UiUtils.dpToPx(16), editText.getBottom());
            }
        }

        protected FansGroupBody() {
            super(null);
        }
    }
}
