/*
 * A hand-laid-out profile header: avatar with an edit badge, nickname with a user badge,
 * signature, a row of flower counters, "friends" and "joined groups" stat items split by a
 * divider, a fans-group entry, and an optional empty or locked notice. The constructor creates
 * every child and wires the click handlers against the given userId; setModel later fills them
 * from a WaProfileRequestModel, the type ProfileApi.fetchProfile produces. Editing the nickname,
 * signature and avatar is only reachable when the shown user is the current user. onMeasure and
 * onLayout place children at fixed dp offsets, and the two must agree on total height;
 * showingEmpty adds the notice to both.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import unnamed.StringUtils;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.home.user.AvatarFrameView;
import cn.fenbedex.talkmoment.home.user.InputDialogView;
import cn.fenbedex.talkmoment.home.user.UserBadgeView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AllMyJoinedGroupsView;
import cn.fenbedex.talkmoment.topic.rank.IconLabelView;
import cn.fenbedex.talkmoment.widget.ListPopup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Callbacks;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.ActionCallbacks;
import unnamed.EmptyStateView;
import unnamed.InputDialog;
import unnamed.ShareManager;
import unnamed.StateConfig;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;
import unnamed.UserManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

//  Description : 用户信息详情
public class UserProfileView extends FrameLayout implements View.OnClickListener {
    private final float aspectRatio = 0.567f;
    /**
     * Stays null until setModel finishes, which the signature and avatar handlers check for.
     */
    private WaUserInfoModel user;

    private int avatarSize;
    private int smallSpacing;
    private int mediumSpacing;
    private int contentSpacing;
    private int topSpacing;
    /**
     * Assigned first in setModel; the groups click handler ignores taps until it is set.
     */
    private WaProfileRequestModel profile;
    /**
     * Set by showEmptyState and showLockedState and cleared by hideEmptyState; onMeasure and
     * onLayout only size and place emptyView while it is true.
     */
    private boolean showingEmpty = false;
    private StatItemView groupsView;


    private AvatarFrameView avatarView;
    private View editBadge;
    private TextView nicknameView;

    private UserBadgeView badgeView;

    private TextView signatureView;
    private FlowerRankView flowerRankView;
    private StatItemView friendsView;
    private View topDivider;
    private View middleDivider;
    private View bottomDivider;
    private FansGroupEntryView contentList;
    private EmptyStateView emptyView;

    /**
     * Counts nickname taps in a rolling one-second window.
     */
    private int clickCount = 0;
    private Runnable resetClickCount = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };
    /**
     * 初始化UI元素
     * @param context
     * @param userId
     */
    public UserProfileView(@NonNull final Context context, final int userId) {
        super(context);

        // ViewGroups skip onDraw by default; without this, the white background painted in onDraw
        // would not appear.
        setWillNotDraw(false);

        avatarSize = UiUtils.dpToPx(90);
        smallSpacing = UiUtils.dpToPx(5);
        mediumSpacing = UiUtils.dpToPx(15);
        contentSpacing = UiUtils.dpToPx(18);
        topSpacing = UiUtils.dpToPx(60);


        avatarView = new AvatarFrameView(context);
        addView(avatarView);

        editBadge = new View(context);

        editBadge.setBackgroundResource(R.drawable.set_avatar);
        // Stays hidden until setModel confirms the profile belongs to the current user.
        editBadge.setVisibility(View.GONE);

        addView(editBadge);

        nicknameView = new TextView(context);
        nicknameView.setTextSize(24);
        nicknameView.setTextColor(0xff424242);
        nicknameView.setSingleLine();
        nicknameView.setIncludeFontPadding(false);
        nicknameView.setEllipsize(TextUtils.TruncateAt.END);
        nicknameView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Each tap cancels the pending reset and posts a new one, so the count only clears
                // after a full second without taps; five taps each under a second apart open a
                // dialog showing userId, and the count returns to 0.
                removeCallbacks(resetClickCount);
                clickCount++;
                postDelayed(resetClickCount, 1000);
                if(clickCount >= 5){
                    TalkUiManager.getInstance().showTextDialog("" + userId);
                    clickCount = 0;
                }

                // The tap counter runs before this check, so rapid taps still count toward the
                // five even when the rest of the handler is skipped.
                if(ClickGuard.isFastClick()){
                    return;
                }

                // Only the owner of the profile gets the rename dialog.
                if(userId != AppSettings.getUid()){
                    return;
                }

                final InputDialog dialog = TalkUiManager.getInstance().showDialogWithTitle(
                        getContext(), user.getNickName(), "设置昵称", null);
                dialog.getActionButton().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        final String text = dialog.getText();

                        if(StringUtils.isEmpty(text)){
                            TalkUiManager.getInstance().showResultToast("昵称不能为空");
                            return;
                        }

                        // An unchanged name closes the dialog without a request.
                        if(text.equals(user.getNickName())){
                            dialog.dismiss();
                            return;
                        }

                        UserManager.getInstance().changeUserName(text, new ResultCallback<Integer>() {
                            @Override
                            public void onResult(Integer value) {
                                // 0 is success and -3 means the name is too short; any other code
                                // leaves the dialog open with no message.
                                switch (value){
                                    case 0:
                                        // The model and label updates are posted through
                                        // TalkUiManager instead of being applied inside the result
                                        // callback.
                                        TalkUiManager.getInstance().post(new BaseTask() {
                                            @Override
                                            public void execute() {
                                                user.setNickName(text);

                                                nicknameView.setText(text);
                                                nicknameView.requestLayout();
                                            }
                                        });

                                        dialog.dismiss();
                                        break;
                                    case -3:
                                         TalkUiManager.getInstance().showResultToast("用户名不能小于2个字符哦~");
                                        break;
                                }
                            }
                        });
                    }
                });
            }
        });
        addView(nicknameView);

        badgeView = new UserBadgeView(context);
        addView(badgeView);

        // 个性签名
        signatureView = new TextView(context);
        signatureView.setTextColor(0xffa6a6a6);
        signatureView.setTextSize(13);
        signatureView.setSingleLine();
        signatureView.setEllipsize(TextUtils.TruncateAt.END);
        signatureView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Taps before setModel do nothing.
                if(user == null){
                    return;
                }
                // 只能操作自己的个性签名
                if(user.getUserId() != AppSettings.getUid()){
                    return;
                }

                // The editor is prefilled from UserManager's own profile description, not from the
                // text this view shows, which may be the placeholder.
                TalkUiManager.getInstance().showViewWithListener(
                        new InputDialogView(getContext(),
                        "编辑签名",
                        UserManager.getInstance().getProfile().getDescription(), "",
                        "签名未修改哦~",
                        "请输入你的个性签名", new ResultCallback<String>() {
                    @Override
                    public void onResult(String text) {
                        // The label changes at once, before the server answers, and is not
                        // reverted if the update fails.
                        signatureView.setText(text);

                        UserManager.getInstance().updateDescription(text, new ResultCallback<Integer>() {
                            @Override
                            public void onResult(Integer value) {
                                // Success closes the feature layer, the dialog and the keyboard;
                                // other results leave everything open.
                                if(value == 0){
                                    TalkUiManager.getInstance().hideFeature();
                                    TalkUiManager.getInstance().dismissCurrent();
                                    TalkUiManager.getInstance().hideKeyboard();
                                }
                            }
                        });
                    }
                }), ActionCallbacks.getLifecycleListener());
            }
        });
        addView(signatureView);

        flowerRankView = new FlowerRankView(getContext());
        addView(flowerRankView);

        // The labels depend on whether the profile is one's own, and the friends label is passed
        // to openFriendList as the page title.
        if(userId == AppSettings.getUid()){
            friendsView = new StatItemView(context, "我的好友");
            groupsView = new StatItemView(context, "我加入的圈子");
        }else{
            friendsView = new StatItemView(context, "TA的好友");
            groupsView = new StatItemView(context, "TA加入的圈子");
        }



        friendsView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                ProfileApi.openFriendList(context, userId, friendsView.getText());
            }
        });

        addView(friendsView);

        topDivider = new View(context);
        topDivider.setBackgroundColor(0xfff3f3f3);
        addView(topDivider);

        // 加入的圈子已和用户的权限有关
        groupsView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Nothing happens until setModel has supplied the group data.
                if(profile == null || profile.mGroupModel == null){
                    return;
                }

                // Other users' joined groups open only when the visibility is exactly "PUBLIC";
                // the owner can always open them.
                if(!"PUBLIC".equals(profile.mGroupModel.visibleState)
                        && userId != AppSettings.getUid()){
                    TalkUiManager.getInstance().showResultToast("TA没有公开自己加入的圈子");
                    return;
                }

                final AllMyJoinedGroupsView layout = new AllMyJoinedGroupsView(getContext(), userId);
                TalkUiManager.getInstance().showView(layout);
            }
        });

        addView(groupsView);

        middleDivider = new View(context);
        middleDivider.setBackgroundColor(0x10000000);
        addView(middleDivider);

        bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(0x10000000);
        addView(bottomDivider);


        contentList = new FansGroupEntryView(context);
        addView(contentList);

        emptyView = new EmptyStateView(context);
        emptyView.setVisibility(View.GONE);
        addView(emptyView);
    }

    public void setModel(WaProfileRequestModel model) {
        profile = model;
        final String background = model.mUserModel.getBackground();
        final CircleCropTransformation transform = new CircleCropTransformation(WaApplication.appContext, avatarSize);

        // When the context is destroyed, the method returns here, so no text, counts or click
        // handlers are bound either, although profile is already set.
        if(ClickGuard.isContextDestroyed(getContext())){
            return;
        }

        Glide.with(getContext()).load(model.mUserModel.getAvatar())
                .apply(new RequestOptions().transform(transform).diskCacheStrategy(DiskCacheStrategy.DATA))
                .into(avatarView.avatarImage);

        avatarView.loadBackgroundImage(model.mUserModel.getAvatarWidget());

        nicknameView.setText(model.mUserModel.getNickName());
        nicknameView.requestLayout();

        String desc = model.mUserModel.getDesc();
        // A blank or whitespace-only signature is replaced by a fixed placeholder text.
        if(desc.trim().isEmpty()){
            desc = "懒的写签名也是一种个性";
        }

        signatureView.setText(desc);
        signatureView.requestLayout();

        badgeView.setData(model.mUserModel);
        friendsView.setNum(model.mFriendsCount);

        groupsView.setNum(model.mGroupModel.count);

        contentList.bindFansGroup(model.mGroupModel.groupId, model.mUserModel.getUserId());

        flowerRankView.updateFlowers(model.mFlowers);
        // user is assigned only after every field is bound.
        user = model.mUserModel;

        // Ownership is decided from the model's user id rather than the constructor's userId.
        final boolean selfFlag = model.mUserModel.getUserId() == AppSettings.getUid();


        // 用户头像
        avatarView.setOnClickListener(new DebouncedClickListener(true) {
            @Override
            public void onSafeClick(View view) {
                if(selfFlag){
                    final ListPopup popup = new ListPopup(getContext());
                    popup.setList(new String[]{
                            "更换个人主页头像",
                    });
                    popup.setSelectListener(new ListPopup.OnItemSelectListener() {
                        @Override
                        public void onItemSelected(int index, String s) {
                            if(index == 0){

                                // If either camera or read-storage permission is missing, this tap
                                // only sends the request (write-storage is asked for as well); the
                                // picker opens on a later tap once both checks pass.
                                if (!hasPermission(Manifest.permission.CAMERA)
                                    || !hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)){
                                    // The cast requires this view to live in an Activity context.
                                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{
                                            Manifest.permission.CAMERA,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    }, 0x08);

                                }else{

                                    StatisticsCenter.getInstance().onEvent(getContext(), "set_user_userpic");

                                    // 展示更多头像UI页面
                                    final Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                                    intent.putExtra("query", "头像");
                                    getContext().startActivity(intent);
                                }

                            }
                        }
                    });
                    popup.show();

                }else{

                    if(user == null){
                        return;
                    }

                    String url = user.getAvatar();
                    if(StringUtils.isEmpty(url)){
                        return;
                    }

                    // The avatar URL is wrapped in a one-key JSON string, the form
                    // ChatImageListModel is built from here.
                    ChatImageListModel model = new ChatImageListModel("{\"src\": \"" + url + "\"}");
                    ShareManager.getInstance().showImage(model);
                }
            }
        });

        if(selfFlag){
            // On the own profile, later avatar changes reported by UserManager reload the image
            // with the same circular crop, skipping the load if the context has been destroyed.
            UserManager.getInstance().addAvatarListener(new Callbacks.SchoolCallback() {
                @Override
                public void onSchool(String desc) {
                    final CircleCropTransformation transform = new CircleCropTransformation(WaApplication.appContext, avatarSize);
                    if(ClickGuard.isContextDestroyed(getContext())){
                        return;
                    }

                    Glide.with(getContext()).load(desc)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).transform(transform))
                            .into(avatarView.avatarImage);
                }
            });

            editBadge.setVisibility(View.VISIBLE);
        }


        requestLayout();
    }

    /**
     * 展示空视图
     */
    public void showEmptyState(){
        // The empty and locked states differ only in message and icon; both set showingEmpty so
        // the next measure pass makes room for the notice.
        showingEmpty = true;

        final StateConfig config = new StateConfig();
        config.message = "还木有动态~";
        config.iconRes = R.drawable.empty_main;

        emptyView.setConfig(config);
        emptyView.setVisibility(View.VISIBLE);

        requestLayout();
    }
    /**
     * 展示锁定视图
     */
    public void showLockedState(){
        showingEmpty = true;
        final StateConfig config = new StateConfig();
        config.message = "加为好友，就可以看到TA的动态了";
        config.iconRes = R.drawable.ic_friend_lock2;

        emptyView.setConfig(config);
        emptyView.setVisibility(View.VISIBLE);

        requestLayout();
    }
    /**
     * 隐藏空视图
     */
    public void hideEmptyState(){
        showingEmpty = false;
        emptyView.setVisibility(View.GONE);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is summed from the stacked rows rather than from every child, because the
        // nickname, signature and flower row sit beside the avatar and add no height.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        UiUtils.measureExact(avatarView, avatarSize, avatarSize);
        height += avatarView.getMeasuredHeight();

        // The edit badge is a 30dp square.
        UiUtils.measureSquare(editBadge, UiUtils.dpToPxRounded(30));

        // A zero spec is UNSPECIFIED, so the badge takes its natural width, which is then
        // subtracted from the nickname width.
        badgeView.measure(0, 0);

        // 136dp leaves room for the avatar column: 16dp left margin + 90dp avatar + 12dp gap =
        // 118dp, plus 18dp on the right; the badge width is taken off as well, so the name
        // ellipsizes before it can push the badge off screen.
        final int nicknameWidth = width - UiUtils.dpToPx(136) - badgeView.getMeasuredWidth();
        nicknameView.measure(
                MeasureSpec.makeMeasureSpec(nicknameWidth, MeasureSpec.AT_MOST), 0);

        signatureView.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(136), MeasureSpec.EXACTLY), 0);

        // A raw pixel count is passed as the spec; its mode bits are zero, so MeasureSpec.getSize
        // inside FlowerRankView still reads it as the width.
        flowerRankView.measure(width - UiUtils.dpToPxRounded(136), 0);

        friendsView.measure(0, 0);
        groupsView.measure(0, 0);
        // A 2dp by 32dp vertical line placed between the two stat items.
        UiUtils.measureExact(topDivider, UiUtils.dpToPx(2), UiUtils.dpToPx(32));

        height += friendsView.getMeasuredHeight();

        UiUtils.measureExact(middleDivider, width, UiUtils.dpToPxRounded(12));
        height += middleDivider.getMeasuredHeight();

        // contentList gets the parent's width spec and an unspecified height, so its own content
        // decides the height that is added.
        contentList.measure(widthMeasureSpec, 0);
        height += contentList.getMeasuredHeight();

        UiUtils.measureExact(bottomDivider, width, UiUtils.dpToPxRounded(12));

        // The fixed 70dp equals the spacing onLayout adds outside the measured rows: 16dp top
        // margin + 24dp gap under the avatar + 18dp contentSpacing + 12dp bottom divider.
        height += UiUtils.dpToPx(70);

        if(showingEmpty){
            UiUtils.measureExact(emptyView, width, 0);
            height += emptyView.getMeasuredHeight();
            // Matches onLayout, which puts the notice two contentSpacings below contentList.
            height += contentSpacing * 2;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The avatar sits 16dp from the top and left, and the rest of the header is placed
        // relative to it.
        UiUtils.layoutAt(avatarView, UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(16));
        // The badge overlaps the avatar's bottom-right corner.
        UiUtils.layoutAt(editBadge, avatarView.getRight() - editBadge.getMeasuredWidth(),
                avatarView.getBottom() - editBadge.getMeasuredHeight());

        UiUtils.layoutAt(nicknameView, avatarView.getRight() + UiUtils.dpToPxRounded(12),
                avatarView.getTop() + UiUtils.dpToPxRounded(4));

        UiUtils.alignVertically(badgeView, nicknameView, nicknameView.getRight() + UiUtils.dpToPx(4));

        UiUtils.layoutAt(signatureView, nicknameView.getLeft(), nicknameView.getBottom() + UiUtils.dpToPxRounded(6));

        // The flower row is bottom-aligned with the avatar, below the signature.
        UiUtils.layoutAt(flowerRankView, nicknameView.getLeft(), avatarView.getBottom() - flowerRankView.getMeasuredHeight());
        int bottom2 = avatarView.getBottom();
        bottom2 += UiUtils.dpToPxRounded(24);

        // Centers friendsView in the left half, after a 16dp margin; with width 1080px, 16dp =
        // 48px and an item 200px wide: 48 + ((540 − 48) − 200) / 2 = 194.
        int lastLeft = UiUtils.dpToPxRounded(16)
                + ((getMeasuredWidth() / 2 - UiUtils.dpToPxRounded(16)) - friendsView.getMeasuredWidth()) / 2;

        UiUtils.layoutAt(friendsView, lastLeft, bottom2);
        // The divider is centered vertically on friendsView at the horizontal midpoint.
        UiUtils.alignVertically(topDivider,
                friendsView, getMeasuredWidth() / 2);


        // The same centering for the right half, keeping 16dp off the right edge; with the numbers
        // above: 540 + ((540 − 48) − 200) / 2 = 686.
        lastLeft = getMeasuredWidth() / 2 + ((getMeasuredWidth()/ 2 - UiUtils.dpToPxRounded(16)) - groupsView.getMeasuredWidth()) / 2;
        UiUtils.layoutAt(groupsView, lastLeft, bottom2);

        bottom2 += friendsView.getMeasuredHeight();
        bottom2 += contentSpacing;

        UiUtils.layoutAt(middleDivider, 0, bottom2);

        bottom2 += middleDivider.getMeasuredHeight();
        // contentList is centered horizontally, since its measured width can differ from this
        // view's.
        placeCentered(contentList, bottom2);


        bottom2 += contentList.getMeasuredHeight();

        UiUtils.layoutAt(bottomDivider, 0, bottom2);

        if (showingEmpty) {
            // The notice sits two contentSpacings below contentList, the same amount onMeasure
            // adds.
            UiUtils.layoutAt(emptyView, 0, contentList.getBottom() + contentSpacing * 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = new Paint();
        paint.setColor(0xffffffff);
        // Only the area down to contentSpacing below contentList is painted white; the bottom
        // divider and any empty notice fall outside this rectangle.
        canvas.drawRect(new Rect(0, 0, getMeasuredWidth(), contentList.getBottom() + contentSpacing), paint);

        super.onDraw(canvas);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * A row of four flower counters, hidden until updateFlowers shows them with the counts from
     * the profile reply.
     */
    class FlowerRankView extends ViewGroup {


        IconLabelView redFlowerView;
        IconLabelView purpleFlowerView;
        IconLabelView blueFlowerView;
        IconLabelView goldenFlowerView;

        public FlowerRankView(Context context) {
            super(context);

            redFlowerView = new IconLabelView(getContext(), R.drawable.red_flower, " 0");
            addView(redFlowerView);

            purpleFlowerView = new IconLabelView(getContext(), R.drawable.purple_flower, " 0");
            addView(purpleFlowerView);

            blueFlowerView = new IconLabelView(getContext(), R.drawable.blue_flower, " 0");
            addView(blueFlowerView);

            goldenFlowerView = new IconLabelView(getContext(), R.drawable.golden_flower, " 0");
            addView(goldenFlowerView);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ClickGuard.isFastClick()){
                        return;
                    }

                    if(ClickGuard.isContextDestroyed(getContext())){
                        return;
                    }


                    // Every tap on the row opens the same fixed group notification, whatever user
                    // is shown.
                    TalkUiManager.getInstance().showGroupNotification(82969985L);
                }
            });
            // Hidden children are skipped in onLayout, so the row takes no space until the counts
            // arrive.
            UiUtils.hide(redFlowerView, purpleFlowerView, blueFlowerView, goldenFlowerView);
        }

        public void updateFlowers(JSONArray flowers) {
            try {
                // All four counters are shown and reset to " 0" first, so a flower type missing
                // from the array reads as zero instead of keeping an old value.
                redFlowerView.setVisibility(VISIBLE);
                redFlowerView.setText(" 0");

                purpleFlowerView.setVisibility(VISIBLE);
                purpleFlowerView.setText(" 0");

                blueFlowerView.setVisibility(VISIBLE);
                blueFlowerView.setText(" 0");

                goldenFlowerView.setVisibility(VISIBLE);
                goldenFlowerView.setText(" 0");

                // Entries are matched by exact flower name; unknown names are ignored, a repeated
                // name keeps the last count, and a missing count reads as 0. An element that is
                // not an object throws, and the rest of the array is skipped while earlier updates
                // stay.
                for(int i = 0; i < flowers.length(); i++){
                    final JSONObject object = flowers.getJSONObject(i);

                    String flowerType = object.optString("flower");
                    int cnt = object.optInt("count");

                    if(flowerType.equals("小红花")){
                        redFlowerView.setText(" " + cnt);
                    }else if(flowerType.equals("小紫花")){
                        purpleFlowerView.setText(" " + cnt);
                    }else if(flowerType.equals("小蓝花")){
                        blueFlowerView.setText(" " + cnt);
                    }else if(flowerType.equals("小金花")){
                        goldenFlowerView.setText(" " + cnt);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // The row is always 24dp tall, and every child gets a fixed 40dp by 24dp cell.
            int height = UiUtils.dpToPxRounded(24);

            for(int i = 0; i < getChildCount(); i++){
                UiUtils.measureExact(getChildAt(i), UiUtils.dpToPxRounded(40), UiUtils.dpToPxRounded(24));
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
            int left = 0;
            for (int j = 0; j < getChildCount(); j++){
                final View child = getChildAt(j);
                if(child.getVisibility() == View.VISIBLE){
                    UiUtils.layoutAt(child, left, 0);
                    // Each visible child advances 56dp, a 40dp cell plus a 16dp gap; four visible
                    // counters end at 3 × 56 + 40 = 208dp.
                    left += UiUtils.dpToPxRounded(56);
                }
            }

        }
    }

    protected void placeCentered(View v, int top) {
        // Centers v horizontally in this view at the given top, using the measured widths of both.
        UiUtils.layoutAt(v, (getMeasuredWidth() - v.getMeasuredWidth()) / 2, top);
    }


    public boolean hasPermission(@NonNull String permission) {
        // Checks against this view's context and reports true only when the permission is
        // currently granted.
        return ActivityCompat.checkSelfPermission(getContext(), permission) ==
                PackageManager.PERMISSION_GRANTED;
    }
}
