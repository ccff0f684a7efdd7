/*
 * Shows one fans group as a card: a header with group avatar, name and founder line, then a
 * description, up to five topic tags and an optional banner that opens a web page. bind fills the
 * name, description and avatar image, and setFansGroupModel sets the page URL, which sections are
 * visible, the founder line and the avatar border colours. onMeasure and onLayout stack the
 * children top to bottom and skip hidden ones, so setFansGroupModel must run before layout for the
 * sections to take space. groupUrl is shared between setFansGroupModel and the banner's click
 * handler.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.topic.rank.RankModel;

import java.util.ArrayList;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StringUtils;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class FansGroupCardView extends FrameLayout {

    private AvatarHeaderView header;
    private TextView descText;
    private TopicTagsView memberList;
    private ImageView bannerImage;

    /**
     * Serves both as the description's side inset and as vertical spacing between sections.
     */
    private int padding = UiUtils.dpToPx(16);
    private int cardMinHeight = UiUtils.dpToPx(190);

    private static final String GROUP_BASE_URL = "https://buildapp.example/page/buildapp.html";

    /**
     * Holds the base address until setFansGroupModel adds the group id.
     */
    private String groupUrl = GROUP_BASE_URL;

    public FansGroupCardView(@NonNull Context context) {
        super(context);

        // true makes the header use an AvatarView, which the cast at the end of setFansGroupModel
        // relies on.
        header = new AvatarHeaderView(context, true);
        // Set before the first measure, so the header uses this smaller bottom margin from the
        // start.
        header.marginBottom = UiUtils.dpToPx(8);
        addView(header);

        descText = new TextView(context);
        descText.setTextColor(0xFFA6A6A6);
        descText.setTextSize(12);
        descText.setHint("这个圈子还没有简介");
        addView(descText);

        memberList = new TopicTagsView(context, false);
        memberList.setBackgroundColor(Color.WHITE);
        memberList.setMaxChildCount(5);
        memberList.hideAddButton();
        addView(memberList);

        bannerImage = new ImageView(context);
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        bannerImage.setImageResource(R.drawable.produce_app_banner);
        bannerImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a complete profile a toast is shown and the page is not opened.
                if(!UserManager.getInstance().isProfileComplete()){
                    TalkUiManager.getInstance().showResultToast("还未绑定手机号");
                    return;
                }

                // Reads groupUrl at click time, so it follows the latest setFansGroupModel call.
                TalkUiManager.getInstance().showWebPage(groupUrl);
            }
        });
        // Stays hidden, and takes no space, until setFansGroupModel shows it.
        bannerImage.setVisibility(GONE);
        addView(bannerImage);
    }

    public void bind(String name, String desc, String avatar, int size){
        // E.g. name "Fans" with size 12 becomes "Fans(12)"; a size of zero or less leaves the name
        // as given.
        if(size > 0){
            name = name + "(" + size + ")";
        }
        header.nameText.setText(name);

        descText.setText(desc);

        final String img;
        // An empty avatar falls back to a fixed default image address.
        if(StringUtils.isEmpty(avatar)){
            img = "http://images.example/avatar/avatardefault_avatar.png";
        }else{
            img = avatar;
        }

        // The circle crop is sized to the header's avatar size.
        CircleCropTransformation transform = new CircleCropTransformation(WaApplication.appContext,
                header.avatarSize);
        // Loads straight into the header's avatar view with every disk cache strategy on, instead
        // of going through header.setAvatar.
        Glide.with(getContext())
                .load(img)
                .apply(new RequestOptions().diskCacheStrategy(
                        DiskCacheStrategy.ALL).transform(transform))
                .into(header.avatarView);
    }

    public void recycleAvatar(){
        // Clears the image loaded into the header avatar.
        ImageLoadHelper.clearImage(header.avatarView);
    }

    public void setFansGroupModel(FansGroup group){
        // Builds groupUrl from the base, e.g. group 42 gives base + "?group=42".
        groupUrl = GROUP_BASE_URL + "?group=" + group.groupId;

        final ArrayList<RankModel> topics = FansGroupManager.parseTopicTags(group);
        // Tags are shown when there is at least one, or when the current user is an auditor of the
        // group even with an empty list.
        if(topics.size() > 0 ||
                group.hasAuditor(UserManager.getInstance().getUserId())){
            setVisibility(VISIBLE);
            memberList.setGroupModel(group);
            memberList.setTopics(topics, group.hasAuditor(UserManager.getInstance().getUserId()));

            // Re-applies the topic list captured in this call when the add-topic view is left,
            // re-checking auditor status at that time.
            memberList.setOnBackFromAddTopicViewCallBack(new TopicTagsView.OnBackFromAddTopicViewCallBack() {
                @Override
                public void onBack() {
                    memberList.setTopics(topics, group.hasAuditor(UserManager.getInstance().getUserId()));
                }
            });

            memberList.setVisibility(VISIBLE);
        }else{
            // With the list gone, onMeasure adds one full padding in its place.
            memberList.setVisibility(GONE);
        }


        // The banner shows only for groups the user hosts or belongs to.
        if(group.isHostOrMemberByMe() || group.isHostedByMe()){
            bannerImage.setVisibility(VISIBLE);
        }else{
            bannerImage.setVisibility(GONE);
        }

        WaUserInfoModel userModel = group.userInfo;

        // Without user info the header centres the name on its own.
        if(userModel == null){
            header.setHasDesc(false);
        }else{
            header.setHasDesc(true);
            header.infoText.setText("由“" + userModel.getNickName() + "”申请建立");
        }

        ((AvatarView) header.avatarView).setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        // The header gets the card's own width spec and an unspecified height.
        header.measure(widthMeasureSpec, 0);
        height += header.getMeasuredHeight();

        // The description is inset by padding on both sides, e.g. 1080 - 2 × 48 = 984 px.
        descText.measure(MeasureSpec.makeMeasureSpec(width - padding * 2, MeasureSpec.EXACTLY), 0);
        height += descText.getMeasuredHeight();

        // A visible list adds its height plus half a padding; a hidden one adds a full padding.
        if(memberList.getVisibility() == VISIBLE){
            UiUtils.measureExact(memberList, width, 0);
            height += memberList.getMeasuredHeight() + padding / 2;
        }else{
            height += padding;
        }

        if(bannerImage.getVisibility() == VISIBLE){
            // The banner has a fixed 80 dp height at full width.
            UiUtils.measureExact(bannerImage, width, UiUtils.dpToPx(80));

            height += bannerImage.getMeasuredHeight() + padding / 2;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        int y = 0;
        UiUtils.layoutAt(header, x, y);

        y += header.getMeasuredHeight();
        x = padding;
        UiUtils.layoutAt(descText, x, y);

        x = 0;
        y += descText.getMeasuredHeight();

        // No gap is added after the list here; because the banner is pinned to the bottom, both
        // measured half paddings end up above it.
        if(memberList.getVisibility() == VISIBLE){
            UiUtils.layoutAt(memberList, x, y);
        }

        if(bannerImage.getVisibility() == VISIBLE){
            int bottomY = getMeasuredHeight() - bannerImage.getMeasuredHeight();
            UiUtils.layoutAt(bannerImage, x, bottomY);
        }
    }
}
