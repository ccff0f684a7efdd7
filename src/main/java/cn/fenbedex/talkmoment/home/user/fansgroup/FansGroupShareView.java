/*
 * Builds a fan-group card screen: a title bar above a scroll view whose content is a
 * FansGroupInfoView holding a WaShareUserCard and, once known, a FansGroupMenuView. setUid fetches
 * the group hosted by a user, fills the card, then asks the member-status endpoint about that
 * user; the status result sets the join-date tip and is handed to the menu. setFansGroupShareModel
 * instead shows a given group as the current user's own card with no status lookup. The menu shows
 * share and save, or member actions when the viewer manages the group, and save renders the user
 * card to a PNG file that is then shared.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.framework.share.ShareMenuItem;
import cn.fenbedex.talkmoment.widget.ActionSheet;
import cn.fenbedex.talkmoment.widget.SheetDialog;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.ApiClient;
import unnamed.AssetReader;
import unnamed.ChatbotUrls;
import unnamed.TimeFormatter;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * Description   : 圈子详情页.
 */

public class FansGroupShareView extends ViewGroup {
    private TitleBar2 titleBar;

    private ScrollView scrollView;

    /**
     * Uid of the user whose card is shown; the menu compares it with AppSettings.getUid() to tell
     * the viewer's own card from another member's.
     */
    private int userUid;
    /**
     * Group that the menu actions, share, save and reportShare all act on.
     */
    private FansGroup groupModel;
    private FansGroupInfoView infoView;

    public FansGroupShareView(Context context) {
        super(context);

        setBackgroundColor(0xffe5e5e5);

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("圈子名片");
        addView(titleBar);

        scrollView = new ScrollView(getContext());
        scrollView.setBackgroundColor(0xffe5e5e5);
        addView(scrollView);
    }

    public void setUid(int uid) {
        userUid = uid;

        // The fetch is asynchronous; content is built only when a group comes back, and a null
        // result leaves the scroll view empty.
        FansGroupManager.getInstance().fetchGroupByHost(uid, new ResultCallback<FansGroup>() {
            @Override
            public void onResult(FansGroup model) {
                if (model == null) return;

                // setContentModel runs before groupModel is assigned below, so if no group was set
                // earlier the info view gets null as its parent group and its status request falls
                // back to the current group's id.
                setContentModel(model);

                // The fetched group becomes groupModel only if none was set; the menu actions and
                // share/save then use it.
                if (groupModel == null) {
                    groupModel = model;
                }

                // Starts the member-status request, whose result builds the menu.
                infoView.setUid(userUid);

                // 自己的名片才可以扫码
                if (userUid == AppSettings.getUid()) {
                    infoView.userCard.enableQrcode();
                }
            }
        });

    }

    /**
     * Creates a new info view and adds it to the scroll view; the card shows fansGroup, while
     * groupModel as it is at this moment becomes the parent used for the status lookup and join
     * tip.
     */
    private void setContentModel(FansGroup fansGroup) {
        infoView = new FansGroupInfoView(getContext());

        infoView.setParentGroupModel(groupModel);
        infoView.setFansGroupModel(fansGroup);
        scrollView.addView(infoView);
    }

    public void setTitle(String title) {
        titleBar.setTitle(title);
    }

    /**
     * Treats the card as the current user's: userUid becomes the signed-in uid, the QR code is
     * enabled, and a menu is built with no status JSON, which takes the share-and-save branch
     * because userUid equals the current uid.
     */
    public void setFansGroupShareModel(FansGroup mfansgroup) {
        userUid = AppSettings.getUid();
        groupModel = mfansgroup;

        setContentModel(mfansgroup);

        infoView.enableUserCardQrcode();
        infoView.setmMenuView(null);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A zero spec means UNSPECIFIED mode, so the bar picks its own height; the scroll view
        // gets the rest, e.g. 1920 px tall with a 144 px bar leaves 1776 px.
        titleBar.measure(widthMeasureSpec, 0);

        int hei = titleBar.getMeasuredHeight();

        UiUtils.measureExact(scrollView, width, height - hei);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The scroll view starts at the bar's bottom edge, matching the height subtracted in
        // onMeasure.
        UiUtils.layoutAt(scrollView, 0, titleBar.getBottom());
    }

    /**
     * Posts the current uid, the group id and the channel to the share statistics endpoint without
     * a callback; a JSONException skips the post.
     */
    private void reportShare() {
        JSONObject params = new JSONObject();
        try {
            params.put("uid", AppSettings.getUid());
            params.put("group", groupModel.groupId);
            params.put("channel", ChatbotUrls.getChannel());

            ApiClient.postNoRetry("https://api.chatbot.example/stats/user/group/share/post", params.toString(), null);
        } catch (JSONException e) {
        }

    }

    /**
     * Card content: the user card, and below it the menu once one has been built.
     */
    public class FansGroupInfoView extends ViewGroup {

        private WaShareUserCard userCard;
        private FansGroupMenuView menuView;

        /**
         * Group whose id is used for the member-status request and whose name appears in the join
         * tip; when null, the current group's id is used and no tip is set.
         */
        private FansGroup parentGroupModel;

        public FansGroupInfoView(Context context) {
            super(context);

            userCard = new WaShareUserCard(getContext(), true);
            addView(userCard);

        }

        public void setParentGroupModel(FansGroup parentGroupModel) {
            this.parentGroupModel = parentGroupModel;
        }

        public void setFansGroupModel(FansGroup fansGroup) {
            userCard.setModel(fansGroup);
        }

        public void setUid(final int uid) {
            // 注意：请求group相关信息要用parentGroup
            FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                @Override
                public void onResult(FansGroup model) {
                    if (model == null) {
                        return;
                    }

                    String groupId = model.groupId;

                    // The parent group's id takes precedence over the current group's; uid names
                    // the member whose status is requested.
                    String url = "https://api.chatbot.example/group/member/status?group=" + (parentGroupModel != null ? parentGroupModel.groupId : groupId) + "&uid=" + uid;
                    Logger2.log("dbg: activemember url:" + url);
                    ApiClient.get(url, new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception error, String result) {
                            // Any exception while parsing, including a null or non-JSON result, is
                            // caught and leaves the card without a menu or tip.
                            try {
                                JSONObject root = new JSONObject(result);

                                // optInt yields 0 when err_no is absent, so a response without it
                                // counts as success.
                                int errorCode = root.optInt("err_no");
                                if (errorCode == 0) {
                                    JSONObject readingInfo = root.optJSONObject("result");
                                    long add_at = readingInfo.optLong("created_at");
                                    Long timestamp = Long.valueOf(add_at);
                                    if (parentGroupModel != null) {
                                        // The tip is the formatted created_at date, the text 加入到
                                        // and the parent group's name.
                                        String dateTip = TimeFormatter.formatDate(timestamp) + "加入到" + parentGroupModel.name;
                                        userCard.setTip(dateTip);
                                    }
                                    setmMenuView(readingInfo);

                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
        }

        /**
         * Adds a new menu on each call; the menu reads userUid and groupModel from the enclosing
         * view while it is built.
         */
        public void setmMenuView(JSONObject json) {
            menuView = new FansGroupMenuView(FansGroupShareView.this.getContext(), userUid, json);
            addView(menuView);
        }

        public void enableUserCardQrcode() {
            userCard.enableQrcode();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is 32 dp, the card, the menu plus an 8 dp gap when present, and another 32
            // dp; onLayout puts the card 16 dp from the top.
            int height = 0;

            height += UiUtils.dpToPx(32);


            userCard.measure(width, 0);

            height += userCard.getMeasuredHeight();


            if (menuView != null) {
                menuView.measure(userCard.getMeasuredWidth(), 0);
                height += menuView.getMeasuredHeight() + UiUtils.dpToPx(8);
            }

            height += UiUtils.dpToPx(32);


            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            // The card is centred horizontally; the menu uses the same left edge and is measured
            // with the card's width.
            int left = (getMeasuredWidth() - userCard.getMeasuredWidth()) / 2;
            int top = UiUtils.dpToPx(16);

            UiUtils.layoutAt(userCard, left, top);

            if (menuView != null) {
                top = userCard.getBottom() + UiUtils.dpToPx(8);
                UiUtils.layoutAt(menuView, left, top);
            }

        }
    }

    public class FansGroupMenuView extends ViewGroup {

        /**
         * Buttons come in pairs that share one slot: activate/deactivate and block/unblock each
         * show one of the pair, and the request callbacks swap them.
         */
        ShareMenuItem blockButton;
        ShareMenuItem unblockButton;
        ShareMenuItem activateButton;
        ShareMenuItem deactivateButton;
        ShareMenuItem kickButton;
        ShareMenuItem shareButton;
        ShareMenuItem saveButton;

        private int itemSpacing = UiUtils.dpToPx(7);
        private int itemWidth;
        private SheetDialog shareDialog;

        /**
         * uid is the member the actions target; json is the member-status object and is read only
         * in the manager branch at the end.
         */
        public FansGroupMenuView(final Context context, final int uid, JSONObject json) {
            super(context);

            activateButton = createButton("设为积极分子", R.drawable.fansgroup_alert_goodmember_on, getContext(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the group id and a one-element members array holding the target uid;
                    // on success the pair is swapped so deactivate shows.
                    JSONObject params = new JSONObject();

                    try {
                        params.put("group", groupModel.groupId);
                        JSONArray uids = new JSONArray();
                        uids.put(uid);
                        params.put("members", uids);

                        ApiClient.postNoRetry("https://api.chatbot.example/group/active/members/set", params.toString(), new ApiClient.ResultCallback() {
                            @Override
                            public void onResult(Exception error, String result) {
                                if (error != null) {
                                    return;
                                }
                                TalkUiManager.getInstance().showDarkToast("设置成功");

                                activateButton.setVisibility(GONE);
                                deactivateButton.setVisibility(VISIBLE);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            addView(activateButton);


            // Same body as activate, sent to the unset endpoint; on success activate shows again.
            deactivateButton = createButton("取消积极分子", R.drawable.fansgroup_alert_goodmember_off, getContext(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject params = new JSONObject();

                    try {
                        params.put("group", groupModel.groupId);
                        JSONArray uids = new JSONArray();
                        uids.put(uid);
                        params.put("members", uids);

                        ApiClient.postNoRetry("https://api.chatbot.example/group/active/members/unset", params.toString(), new ApiClient.ResultCallback() {
                            @Override
                            public void onResult(Exception error, String result) {
                                if (error != null) {
                                    return;
                                }
                                TalkUiManager.getInstance().showDarkToast("设置成功");

                                deactivateButton.setVisibility(GONE);
                                activateButton.setVisibility(VISIBLE);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            addView(deactivateButton);

            blockButton = createButton("关进小黑屋", R.drawable.fansgroup_alert_lock_on, FansGroupShareView.this.getContext(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Block and unblock are GET requests whose query carries the group, the
                    // current user as auditor and the target member.
                    String params = "?group=" + groupModel.groupId;
                    params = params + "&auditor_uid=" + AppSettings.getUid();
                    params = params + "&member_uid=" + uid;
                    ApiClient.get("https://api.chatbot.example/group/member/block" + params, new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception error, String result) {
                            if (error != null) {
                                return;
                            }
                            TalkUiManager.getInstance().showDarkToast("设置成功");

                            blockButton.setVisibility(GONE);
                            unblockButton.setVisibility(VISIBLE);
                        }
                    });

                }
            });
            addView(blockButton);

            unblockButton = createButton("放出小黑屋", R.drawable.fansgroup_alert_lock_off, FansGroupShareView.this.getContext(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String params = "?group=" + groupModel.groupId;
                    params = params + "&auditor_uid=" + AppSettings.getUid();
                    params = params + "&member_uid=" + uid;
                    ApiClient.get("https://api.chatbot.example/group/member/unblock" + params, new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception error, String result) {
                            if (error != null) {
                                return;
                            }
                            TalkUiManager.getInstance().showDarkToast("设置成功");

                            unblockButton.setVisibility(GONE);
                            blockButton.setVisibility(VISIBLE);
                        }
                    });

                }
            });
            addView(unblockButton);

            kickButton = createButton("踢出圈子", R.drawable.fansgroup_alert_kick, getContext(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Kick posts the group, the current user's uid and the target in a members
                    // array.
                    JSONObject params = new JSONObject();

                    try {
                        params.put("group", groupModel.groupId);
                        params.put("uid", AppSettings.getUid());

                        JSONArray uids = new JSONArray();
                        uids.put(uid);
                        params.put("members", uids);

                        ApiClient.postNoRetry("https://api.chatbot.example/group/members/remove", params.toString(), new ApiClient.ResultCallback() {
                            @Override
                            public void onResult(Exception error, String result) {
                                if (error != null) {
                                    return;
                                }
                                TalkUiManager.getInstance().showDarkToast("成功踢出");

                                deactivateButton.setVisibility(GONE);
                                activateButton.setVisibility(VISIBLE);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            addView(kickButton);


            shareButton = createButton("分享", R.drawable.fansgroup_share_black, getContext(), new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The share is reported before the dialog opens, so it counts even if the
                    // dialog is cancelled.
                    reportShare();

                    showShareDialog();
                }
            });
            addView(shareButton);

            saveButton = createButton("保存", R.drawable.fansgroup_share_save, getContext(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveImage();
                }
            });
            addView(saveButton);


            // Own card, or a viewer who is neither owner nor auditor of groupModel: only share and
            // save. Otherwise the viewer manages the group and sees member actions.
            if (userUid == AppSettings.getUid()) {
                UiUtils.show(new View[]{shareButton, saveButton});

                UiUtils.hide(activateButton, deactivateButton, blockButton, unblockButton, kickButton);
            } else if (!FansGroupManager.getInstance().isSelfOwner(groupModel) && !FansGroupManager.getInstance().isSelfAuditor(groupModel)) {
                UiUtils.show(new View[]{shareButton, saveButton});

                UiUtils.hide(activateButton, deactivateButton, blockButton, unblockButton, kickButton);
            } else {
                UiUtils.hide(shareButton, saveButton);

                // A non-zero activated_at keeps deactivate visible, zero keeps activate; blocked
                // likewise picks which of block/unblock stays.
                int activeTime = json.optInt("activated_at");
                if (activeTime != 0) {
                    activateButton.setVisibility(GONE);
                } else {
                    deactivateButton.setVisibility(GONE);
                }

                boolean blocked = json.optBoolean("blocked");
                if (blocked) {
                    blockButton.setVisibility(GONE);
                } else {
                    unblockButton.setVisibility(GONE);
                }

                // Only auditors can kick; an owner who is not an auditor gets two slots.
                boolean isAuditor = FansGroupManager.getInstance().isSelfAuditor(groupModel);
                if (isAuditor) {
                    kickButton.setVisibility(VISIBLE);
                } else {
                    kickButton.setVisibility(GONE);
                }
            }
        }

        protected ShareMenuItem createButton(String title, int res, Context context, OnClickListener listener) {
            ShareMenuItem button = new ShareMenuItem(context, true);
            button.setTitle(title);
            button.setIcon(res);
            button.setOnClickListener(listener);
            return button;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Fixed height of 86 dp. Share mode splits the width in two, e.g. width 1000 with 20
            // px spacing gives 490 each. Manager mode uses three slots when kick shows, (1000 -
            // 40) / 3 = 320, otherwise two.
            int height = UiUtils.dpToPx(86);

            if (shareButton.getVisibility() == VISIBLE) {
                itemWidth = (width - itemSpacing) / 2;
                UiUtils.measureExact(shareButton, itemWidth, height);
                UiUtils.measureExact(saveButton, itemWidth, height);
            } else {
                if (kickButton.getVisibility() == VISIBLE) {
                    itemWidth = (width - itemSpacing * 2) / 3;
                } else {
                    itemWidth = (width - itemSpacing) / 2;
                }

                // When the shown user is an auditor of the group, every item takes the full width
                // and onLayout places only the activate pair, at the left edge.
                if (groupModel.isAuditor(userUid)) {
                    itemWidth = width;
                }

                // Every child is measured with the same width, hidden ones included.
                for (int i = 0; i < getChildCount(); i++) {
                    View item = getChildAt(i);
                    item.measure(itemWidth, heightMeasureSpec);
                }
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            // Slots match onMeasure: save starts one item width plus one gap after share.
            if (shareButton.getVisibility() == VISIBLE) {
                UiUtils.layoutAt(shareButton, 0, 0);
                UiUtils.layoutAt(saveButton, itemWidth + itemSpacing, 0);
            } else {

                if (groupModel.isAuditor(userUid)) {
                    UiUtils.layoutAt(activateButton, 0, 0);
                    UiUtils.layoutAt(deactivateButton, 0, 0);

                } else {
                    if (kickButton.getVisibility() == VISIBLE) {
                        UiUtils.layoutAt(activateButton, 0, 0);
                        UiUtils.layoutAt(deactivateButton, 0, 0);
                        UiUtils.layoutAt(blockButton, itemWidth + itemSpacing, 0);
                        UiUtils.layoutAt(unblockButton, itemWidth + itemSpacing, 0);
                        UiUtils.layoutAt(kickButton, (itemWidth + itemSpacing) * 2, 0);

                    } else {
                        UiUtils.layoutAt(activateButton, 0, 0);
                        UiUtils.layoutAt(deactivateButton, 0, 0);
                        // Without kick, block sits one gap right of activate and unblock reuses
                        // block's left edge.
                        UiUtils.layoutAt(blockButton, activateButton.getRight() + itemSpacing, 0);
                        UiUtils.layoutAt(unblockButton, blockButton.getLeft(), 0);
                    }
                }

            }
        }

        /**
         * Offers link sharing (index 0) and QR image sharing (index 1); either choice dismisses
         * the dialog.
         */
        public void showShareDialog() {
            ArrayList<String> items = new ArrayList<String>();
            items.add("链接分享");
            items.add("二维码分享");


            shareDialog = new SheetDialog.SheetBuilder()
                    .setItems(items)
                    .setCancelable(true)
                    .setItemListener(new SheetDialog.ItemClickListener() {
                        @Override
                        public void onItemClick(String text, int index, int code) {
                            // The link carries the group id; the avatar is both the thumbnail and
                            // the single image in the list.
                            String url = "https://web.example/group/group.html?group=" + groupModel.groupId;
                            String title = groupModel.name;
                            if (index == 0) {
                                ArrayList<String> temp = new ArrayList<String>();
                                temp.add(groupModel.avatar);
                                ShareManager2.getInstance().shareWithDefaultCallback(title, url, groupModel.description, groupModel.avatar, temp);

                            } else if (index == 1) {
                                // QR sharing saves the user card image, which saveImage then
                                // shares from its permission callback.
                                saveImage();
                            }
                            shareDialog.dismiss();
                        }
                    })
                    .build(getContext());

            shareDialog.show();

            // Cancelling the sheet also dismisses the dialog.
            shareDialog.getContentView().addCancelListener(new ActionSheet.CancelListener() {
                @Override
                public void onCancel() {
                    if (shareDialog != null) {
                        shareDialog.dismiss();
                    }
                }
            });
        }

        /**
         * The bitmap is taken now; the file is written and then shared in the permission callback,
         * which may run after the path is returned. Saving the same group again overwrites
         * its file.
         */
        private String saveImage() {
            final Bitmap img = captureView(infoView.userCard);
            final String path = AssetReader.getSaveDir() + "/" + groupModel.groupId + ".png";

            final File imgFile = new File(path);
            PermissionManager.getInstance().requestPermission(3, new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted() {
                    AssetReader.prepareFile(getContext(), imgFile, path);
                    try {
                        FileOutputStream out = new FileOutputStream(imgFile);
                        // PNG is lossless, so the quality value 60 has no effect on the file.
                        img.compress(Bitmap.CompressFormat.PNG, 60, out);
                        out.flush();
                        out.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    infoView.destroyDrawingCache();
                    TalkUiManager.getInstance().showDarkToast("保存成功");
                    ShareManager2.getInstance().shareImagePath(path);

                }
            });

            return path;
        }

        /**
         * Draws the view into a new ARGB_8888 bitmap of its current size; createBitmap throws for
         * zero width or height, so the view must already be laid out.
         */
        private Bitmap captureView(View view) {
            view.setDrawingCacheEnabled(true);
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            view.draw(c);
            return bitmap;
        }
    }


}
