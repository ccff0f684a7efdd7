/*
 * Builds a header row with a square avatar on the left and a name line plus an optional info line
 * to its right, placing every child by hand. The constructor fills the public dimension fields
 * through initDimens before adding children, so a parent can change any of them afterwards and the
 * change applies on the next measure. onMeasure takes its height from the avatar and vertical
 * margins only. onLayout centres the text block against the avatar, and setHasDesc decides whether
 * the info line counts toward that block.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;

import unnamed.ImageLoadHelper;
import unnamed.UiUtils;

/**
 用户header，头像，信息组合.
 */
public class AvatarHeaderView extends FrameLayout{

    public ImageView avatarView;
    public TextView nameText;
    public TextView infoText;

    public int avatarSize;    //头像尺寸
    public int marginStart;   //左侧间距
    public int marginTop;     //顶部间距
    public int marginEnd;     //右侧间距
    public int marginBottom;  //底部间距
    public int textStart;     //文字左间距
    public int gap;           //名称和描述间距

    private boolean showDesc = true;   //显示名称和描述，如果为false，居中显示名称
    private boolean isGroupAvatar = false;   //头像是否为组成员头像

    public AvatarHeaderView(@NonNull Context context, boolean isGroupAvatar) {
        super(context);

        // Runs before the children exist and is protected, so a subclass can supply its own sizes.
        initDimens();

        this.isGroupAvatar = isGroupAvatar;

        // The avatar's runtime type chosen here decides what setAvatar and setAvatarSize do later.
        if(isGroupAvatar){
            avatarView = new AvatarView(context);
        }else{
            avatarView = new ImageView(context);
        }
        addView(avatarView);

        nameText = new TextView(context);
        nameText.setTextSize(16);
        nameText.setTextColor(0xFF424224);
        nameText.setSingleLine();
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        addView(nameText);

        infoText = new TextView(context);
        infoText.setTextSize(12);
        infoText.setTextColor(0xFF807F80);
        addView(infoText);
    }

    protected void initDimens() {
        avatarSize = UiUtils.dpToPx(64);
        marginStart = UiUtils.dpToPx(16);
        marginTop = UiUtils.dpToPx(16);
        marginBottom = UiUtils.dpToPx(16);
        textStart = UiUtils.dpToPx(12);
        marginEnd = UiUtils.dpToPx(16);
        gap = UiUtils.dpToPx(6);
    }

    public void setHasDesc(boolean hasDesc){
        showDesc = hasDesc;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        UiUtils.measureExact(avatarView, avatarSize, avatarSize);

        // The text heights never add to the height, e.g. 64 + 16 + 16 dp gives 96 dp whatever the
        // texts hold.
        height += avatarSize + marginTop + marginBottom;

        // With a 360 dp width this leaves 360 - 64 - 16 - 12 - 16 = 252 dp for the texts.
        int textWidth = width - avatarSize - marginStart - textStart - marginEnd;
        // A height spec of 0 is UNSPECIFIED mode, so each text view takes its natural height.
        nameText.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), 0);

        infoText.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = marginStart;
        int y = marginTop;
        UiUtils.layoutAt(avatarView, x, y);

        // Text starts right of the avatar plus the textStart gap.
        x += avatarSize + textStart;

        //为了使头像，文字垂直居中
        int height = nameText.getMeasuredHeight();
        if(showDesc){
            height += infoText.getMeasuredHeight() + gap;
        }
        // E.g. name 22 px, info 16 px and gap 6 px give 44 px, so with a 64 px avatar the block
        // starts 10 px below marginTop. If the texts are taller than the avatar this goes
        // negative.
        int gap5 = (avatarSize - height) / 2;
        y = marginTop + gap5;

        UiUtils.layoutAt(nameText, x, y);

        // getBottom is only valid because nameText was laid out on the previous line.
        y = nameText.getBottom() + gap;
        UiUtils.layoutAt(infoText, x, y);
    }

    /**
     * Only forwards the two colours to the avatar border when built as a group avatar, and does
     * nothing otherwise.
     */
    public void setAvatarSize(int start, int end){
        if(isGroupAvatar){
            ((AvatarView)avatarView).setBorderColor(start, end);
        }
    }

    /**
     * Picks the loader from the avatar's runtime type, both sized to avatarSize.
     */
    public void setAvatar(String img){
        if(avatarView instanceof AvatarView){
            ((AvatarView) avatarView).loadAvatar(img, avatarSize);
        }else{
            ImageLoadHelper.loadRoundedImage(avatarView, img, avatarSize);
        }

    }
}
