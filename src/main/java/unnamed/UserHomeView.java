/*
 * A scrolling user home page: a profile header, a two-button task and lottery panel, and a column
 * of menu rows, all stacked top to bottom by this custom ViewGroup. The constructor builds every
 * child and wires its click guards. It then calls refreshProfile, which fills the header from the
 * locally known user and from several asynchronous requests. User-manager listeners call back into
 * refreshProfile or into the header's name and avatar when login or profile data changes. Children
 * that report themselves expanded through the Expandable interface get an extra gap below them,
 * and that rule is applied the same way in onMeasure and onLayout.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanModel;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.card_feature.talk.InviteFriendsView;
import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import cn.fenbedex.talkmoment.home.user.AvatarFrameView;
import cn.fenbedex.talkmoment.home.user.MyCommentView;
import cn.fenbedex.talkmoment.home.user.MyLikesView;
import cn.fenbedex.talkmoment.home.user.MyPostsView;
import cn.fenbedex.talkmoment.home.user.RandomPostView;
import cn.fenbedex.talkmoment.home.user.UserCollectView;
import cn.fenbedex.talkmoment.home.user.achievement.AchievementCupsView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AllMyJoinedGroupsView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.home.user.profile.ProfileFeedView;
import cn.fenbedex.talkmoment.home.user.profile.WaPointLevelModel;
import cn.fenbedex.talkmoment.home.user.profile.WaProfileRequestModel;
import cn.fenbedex.talkmoment.topic.rank.IconLabelView;
import cn.fenbedex.talkmoment.widget.ListPopup;
import cn.fenbedex.talkmoment.widget.ProgressView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import zmcn.fenbedex.zm.R;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Parent view for the whole page. Children are measured and placed in the order they were added in
 * the constructor, so reordering the addView calls reorders the page.
 */
public class UserHomeView extends ViewGroup implements Releasable {
  protected ProfileHeaderView header;

  private LinearLayout badgeContainer;
  /**
   * Total chat-bean count from the points API, or -1 until onTotalBean has fired. It is handed as
   * is to the task and lottery screens, so those can receive -1 if opened before the fetch
   * returns.
   */
  private int chatbeanCount = -1;
  private TaskLotteryPanel taskPanel;
  private MenuItemView randomPostItem;
  private MenuItemView groupItem;
  private MenuItemView myPostItem;
  private MenuItemView likeItem;
  private MenuItemView commentItem;
  private MenuItemView collectItem;
  private MenuItemView inviteItem;
  private MenuItemView serviceItem;
  private ArrayList<JSONObject> jsonList;
  private NoOpTouchHandler touchHandler;
  private int avatarSize;
  private int headerHeight;
  /**
   * Horizontal inset in pixels, shared with the nested header and menu row classes, which read it
   * through UserHomeView.this.
   */
  private int sidePadding;
  /**
   * Set to the real status bar height or to 0 by updateTopPadding, depending on whether the status
   * bar is immersive.
   */
  private int statusBarHeight;
  private int toolbarHeight;
  private int smallGap;
  private int tinyGap;
  /**
   * Extra vertical space added below any child whose isExpanded() returns true.
   */
  private int itemGap;

  /**
   * Builds all children in display order, then loads the profile and registers the user-manager
   * listeners. Dimensions are converted from dp once here, so later measure passes reuse the same
   * pixel values.
   */
  public UserHomeView(Context context) {
    super(context);
    setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
    avatarSize = UiUtils.dpToPx(90);
    headerHeight = UiUtils.dpToPx(124);
    sidePadding = UiUtils.dpToPx(16);
    statusBarHeight = UiUtils.getStatusBarHeight();
    toolbarHeight = UiUtils.dpToPx(48);
    smallGap = UiUtils.dpToPx(24);
    tinyGap = UiUtils.dpToPx(6);
    itemGap = UiUtils.dpToPx(8);
    header = new ProfileHeaderView(context);
    addView(header);
    taskPanel = new TaskLotteryPanel(context);
    // Left collapsed, so the panel gets no itemGap below it.
    taskPanel.expanded = false;
    addView(taskPanel);
    randomPostItem = new MenuItemView(context, R.drawable.user_random_post, "随机投稿");
    randomPostItem.showArrow();
    // Each menu row runs the same guard chain before opening its screen: drop rapid repeat taps,
    // drop taps when the context is destroyed, ask logged-out users to log in, and for some rows
    // send users without a complete profile through checkLogin.
    randomPostItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
          return;
        }

        if (ClickGuard.isContextDestroyed(UserHomeView.this.getContext())) {
          return;
        }

        if (!UserManager.getInstance().isLoggedIn()) {
          UserManager.getInstance().showLogin();
          return;
        }

        // Logged in but without a profile: checkLogin is called instead of opening the screen.
        if (!UserManager.getInstance().isLoggedInWithProfile()) {
          UserManager.getInstance().checkLogin();
          return;
        }

        RandomPostView view = new RandomPostView(getContext());
        TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback());
      }
    });
    addView(randomPostItem);
    groupItem = new MenuItemView(context, R.drawable.user_self_group, "我的圈子");
    groupItem.showArrow();
    groupItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
          return;
        }

        if (ClickGuard.isContextDestroyed(UserHomeView.this.getContext())) {
          return;
        }

        if (!UserManager.getInstance().isLoggedIn()) {
          UserManager.getInstance().showLogin();
          return;
        }

        if (!UserManager.getInstance().isLoggedInWithProfile()) {
          UserManager.getInstance().checkLogin();
          return;
        }
        AllMyJoinedGroupsView view = new AllMyJoinedGroupsView(getContext(), AppSettings.getUid());
        TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback());
      }



    });
    addView(groupItem);


    myPostItem = new MenuItemView(context, R.drawable.user_self_post, "我投稿的");
    myPostItem.showArrow();
    myPostItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
          return;
        }

        if (ClickGuard.isContextDestroyed(UserHomeView.this.getContext())) {
          return;
        }

        if (!UserManager.getInstance().isLoggedIn()) {
          UserManager.getInstance().showLogin();
          return;
        }

        if (!UserManager.getInstance().isLoggedInWithProfile()) {
          UserManager.getInstance().checkLogin();
          return;
        }

        MyPostsView view = new MyPostsView(UserHomeView.this.getContext());
        TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback());
      }
    });
    addView(myPostItem);

    likeItem = new MenuItemView(context, R.drawable.user_self_like, "我赞过的");
    likeItem.showArrow();
    likeItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
          return;
        }

        if (ClickGuard.isContextDestroyed(UserHomeView.this.getContext())) {
          return;
        }

        if (!UserManager.getInstance().isLoggedIn()) {
          UserManager.getInstance().showLogin();
          return;
        }

        // This row only requires login; it skips the profile check and logs a statistics event
        // before opening the likes screen.
        StatisticsCenter.getInstance().onEvent(getContext(), "user_mylike_goto");

        MyLikesView view = new MyLikesView(UserHomeView.this.getContext());
        TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback());
      }
    });
    addView(likeItem);

    commentItem = new MenuItemView(context, R.drawable.user_self_comment, "我评论的");
    commentItem.showArrow();
    // Unlike the other rows, this one checks login through AppSettings rather than UserManager. It
    // also passes a null listener when showing its screen.
    commentItem.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onSafeClick(View v) {
        if (ClickGuard.isFastClick()) {
          return;
        }

        if (ClickGuard.isContextDestroyed(UserHomeView.this.getContext())) {
          return;
        }

        if (!AppSettings.isLoggedIn()) {
          UserManager.getInstance().showLogin();
          return;
        }

        if (!UserManager.getInstance().isLoggedInWithProfile()) {
          UserManager.getInstance().checkLogin();
          return;
        }

        // Built with the constructor's context parameter, which the anonymous class captures,
        // rather than with getContext().
        MyCommentView view = new MyCommentView(context);
        TalkUiManager.getInstance().showViewWithListener(view, null);
      }
    });
    addView(commentItem);

    collectItem = new MenuItemView(context, R.drawable.user_self_collect, "我收藏的");
    collectItem.showArrow();
    // Marking this row expanded adds itemGap below it in the parent's layout. It also hides the
    // row's own divider, because isExpanded toggles divider visibility.
    collectItem.expanded = true;
    collectItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ClickGuard.isFastClick()) {
          return;
        }

        if (ClickGuard.isContextDestroyed(UserHomeView.this.getContext())) {
          return;
        }

        if (!UserManager.getInstance().isLoggedIn()) {
          UserManager.getInstance().showLogin();
          return;
        }

        UserCollectView view = new UserCollectView(UserHomeView.this.getContext());
        TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback());

        StatisticsCenter.getInstance().onEvent(getContext(), "user_mycollect_goto");
      }
    });
    addView(collectItem);

    inviteItem = new MenuItemView(context, R.drawable.invite_friend_icon, "邀请通讯录好友");
    inviteItem.showArrow();
    inviteItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (ClickGuard.isFastClick()) {
          return;
        }

        if (ClickGuard.isContextDestroyed(UserHomeView.this.getContext())) {
          return;
        }

        // Only login is checked here; a logged-in user without a complete profile can still open
        // the invite screen.
        if (UserManager.getInstance().isLoggedIn()) {
          InviteFriendsView view = new InviteFriendsView(context);
          TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback());
        } else {
          UserManager.getInstance().showLogin();
        }
      }
    });
    addView(inviteItem);

    serviceItem = new MenuItemView(context, R.drawable.user_self_notification, "客服小姐姐");
    serviceItem.showArrow();
    serviceItem.setOnClickListener(new DebouncedClickListener() {
      @Override
      public void onSafeClick(View v) {
        if (ClickGuard.isFastClick()) {
          return;
        }

        if (ClickGuard.isContextDestroyed(UserHomeView.this.getContext())) {
          return;
        }

        if (!UserManager.getInstance().isLoggedIn()) {
          UserManager.getInstance().showLogin();
          return;
        }

        // Logs a feedback event, switches the feature container's status bar to dark, then opens a
        // fixed fans group by its hard-coded id.
        StatisticsCenter.getInstance().onEvent(getContext(), "set_feedback");
        TalkUiManager.getInstance().getFeatureContainer().setIphoneStatusBarDark(true);

        FansGroupManager.getInstance().openGroupByIdDefault(context, "be7a79f45b997cf612fd0ab73c85a5b7");


      }
    });
    addView(serviceItem);

    jsonList = new ArrayList<>();

    touchHandler = new NoOpTouchHandler();

    // Fills the header before the first layout and sets the top padding state, which triggers
    // requestLayout.
    refreshProfile();
    updateTopPadding();

    // A nickname change reloads the avatar; the empty string makes loadAvatar fall back to the
    // stored avatar URL.
    UserManager.getInstance().addNicknameListener(new Callbacks.DescriptionCallback() {
      @Override
      public void onDescription(String description) {
        loadAvatar("");
      }
    });

    // Placeholder name text for logged-out users; refreshProfile only overwrites the name when
    // logged in.
    if (!UserManager.getInstance().isLoggedIn()) {
      UserHomeView.this.header.nameView.setText("点击登录");
    }

    UserManager.getInstance().addIdListener(new Callbacks.AvatarCallback() {
      @Override
      public void onAvatar(final String name) {
        // The name is set through post, so the text change runs on this view's message queue
        // rather than directly in the listener call.
        post(new BaseTask() {
          @Override
          public void execute() {
            if (UserManager.getInstance().isLoggedIn()) {
              UserHomeView.this.header.nameView.setText(name);
            }
          }
        });
      }
    });

    // Each progress report re-runs refreshProfile while logged in, so repeated reports cause
    // repeated network requests. onComplete does nothing.
    UserManager.getInstance().enqueueEvent(new ProgressListener() {
      @Override
      public void onProgress(int progress) {
        if (UserManager.getInstance().isLoggedIn()) {
          refreshProfile();
        }
      }

      @Override
      public void onComplete() {

      }
    });

    // Registers this view with the resource registry against its context, alongside the Releasable
    // contract implemented by release().
    ResourceRegistry.getInstance().registerResource(context, this);
  }

  /**
   * Refreshes the header in stages. First it shows the stored avatar and name, then it overwrites
   * them with server data, and it separately fetches the bean total and the level progress. Each
   * request updates its part of the header independently, so the header can be partly refreshed if
   * one call fails. Logged-out users only get the default avatar and a header click that opens the
   * unlock dialog.
   */
  public void refreshProfile() {

    // Shows the stored or default avatar at once, before any network result.
    loadAvatar("");

    if (UserManager.getInstance().isLoggedIn()) {
      header.nameView.setText(UserManager.getInstance().getDisplayName());
    }

    // Builds the lookup URL with the same uid as both the target user and the requesting client.
    if (UserManager.getInstance().isLoggedIn()) {
      String path = "https://api.backend.example/user/app/get/user/by/uid"
                    + "?uid=" + AppSettings.getUid()
                    + "&client_uid=" + AppSettings.getUid();

      ApiClient.get(path, new ApiClient.ResultCallback() {
        @Override
        public void onResult(Exception e, String body) {
          // A transport error or empty body leaves the header as it was.
          if (e != null || body == null) {
            return;
          }

          try {
            JSONObject rootObject = new JSONObject(body);
            // A missing err_no counts as -1, so only an explicit 0 proceeds.
            int errNo = rootObject.optInt("err_no", -1);

            if (errNo != 0) {
              return;
            }
            // getJSONObject and getString throw when a key is missing. The catch below then skips
            // the rest of the update, including the header click listener and updateLoginState.
            JSONObject resultObject = rootObject.getJSONObject("result");

            String name = resultObject.getString("name");
            header.nameView.setText(name);
            String avatar = resultObject.getString("avatar");
            loadAvatar(avatar);

            // optString yields an empty string when the key is absent, and that is passed on as
            // the frame background.
            String widget = resultObject.optString("avatar_widget");
            header.avatarView.loadBackgroundImage(widget);

            // A missing level defaults to 1, so setLevelWidth looks up the drawable named level1.
            int level = resultObject.optInt("level", 1);
            header.setLevelWidth(level);
            // The click listener that opens the user's own feed is only installed after a
            // successful response.
            header.setOnClickListener(new DebouncedClickListener() {
              @Override
              public void onSafeClick(View view) {
                if (ClickGuard.isFastClick()) {
                  return;
                }

                if (ClickGuard.isContextDestroyed(UserHomeView.this.getContext())) {
                  return;
                }

                ProfileFeedView feedView = new ProfileFeedView(UserHomeView.this.getContext(), AppSettings.getUid());
                TalkUiManager.getInstance().showView(feedView);
              }
            });

            header.updateLoginState();
          } catch (JSONException ignored) {

          }
        }
      });
    } else {
      // Logged out: a header tap goes through the fast-click and destroyed-context guards, then
      // opens the unlock dialog.
      header.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (ClickGuard.isFastClick()) {
            return;
          }

          if (ClickGuard.isContextDestroyed(UserHomeView.this.getContext())) {
            return;
          }

          LoginDialog.showUnlockDialog(UserHomeView.this.getContext());
        }
      });
    }

    if (UserManager.getInstance().isLoggedIn()) {
      // Only onTotalBean is acted on; the level-status and score callbacks are left empty.
      PointsCenterApi.getInstance().fetchBeanStatus(new PointsCenterApi.BeanStatusCallback() {
        @Override
        public void onLevelStatuses(ArrayList<ChatBeanModel> chatBeanModels) {

        }

        @Override
        public void onTotalBean(int total) {
          // Stores the total for getTotalBean and for the task and lottery screens, then shows it
          // in the header.
          chatbeanCount = total;
          header.setChatbean(total);
        }

        @Override
        public void onTotalScore(int total) {

        }
      });

      // The null-model check runs before the error check, so an error that comes with a null model
      // returns without a toast.
      ProfileApi.fetchProfile(UserManager.getInstance().getUserId(), new FlaggedResultCallback<WaProfileRequestModel, String>() {
        @Override
        public void onResult(final WaProfileRequestModel profileRequestModel, String error) {
          if (profileRequestModel == null) {
            return;
          }

          if (error != null) {
            TalkUiManager.getInstance().showRedToast(error);
            return;
          }

          // The header model is applied through the UI manager's post, not inside the callback
          // directly.
          TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
              header.setModel(profileRequestModel);
            }
          });
        }
      });
    }
  }

  /**
   * Returns -1 until the bean total has arrived.
   */
  public int getTotalBean() {
    return chatbeanCount;
  }

  /**
   * Loads a circle-cropped avatar into the header and updates the avatar frame background. Passing
   * an empty string reuses the user's stored avatar URL.
   */
  private void loadAvatar(String avatar) {
    // An empty url falls back to the avatar stored for the user
    if ("".equals(avatar)) {
      avatar = UserManager.getInstance().getAvatarUrl();
    }
    // Glide.with on a destroyed activity context raises an error, so loading stops here in that
    // case.
    if (ClickGuard.isContextDestroyed(getContext())) {
      return;
    }
    // Crops to avatarSize, the same square size the header measures the avatar view at.
    CircleCropTransformation transformation = new CircleCropTransformation(WaApplication.appContext, avatarSize);
    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transform(transformation);
    // Logged-in users get their frame widget and the given URL. Logged-out users get an empty
    // frame and the bundled default avatar, and the URL argument is ignored.
    if (UserManager.getInstance().isLoggedIn()) {
      header.avatarView.loadBackgroundImage(UserManager.getInstance().getAvatarWidget());
      Glide.with(getContext()).load(avatar).apply(options).into(header.avatarView.avatarImage);
    } else {
      header.avatarView.loadBackgroundImage("");
      Glide.with(getContext()).load(Integer.valueOf(R.drawable.default_avatar_40)).apply(options).into(header.avatarView.avatarImage);
    }
  }

  /**
   * Recomputes statusBarHeight from the immersive state and requests a new layout pass.
   */
  public void updateTopPadding() {
    if (StatusBarUtil.isImmersive()) {
      statusBarHeight = UiUtils.getStatusBarHeight();
    } else {
      statusBarHeight = 0;
    }
    requestLayout();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  /**
   * Measures every child at the full width and sums their heights, adding itemGap after expanded
   * children. The result is the larger of the offered height and that sum. With the default
   * children this is the 122dp header, the 96dp panel, eight 50dp rows and one 8dp gap after the
   * collect row, 626dp in total.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int contentHeight = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      UiUtils.measureExact(child, width, 0);
      contentHeight += child.getMeasuredHeight();
      // Expanded items leave a gap below themselves
      if (child instanceof Expandable && ((Expandable) child).isExpanded()) {
        contentHeight += itemGap;
      }
    }
    // The invite row is measured again after the loop with the same arguments.
    UiUtils.measureExact(inviteItem, width, 0);
    setMeasuredDimension(width, Math.max(height, contentHeight));
  }

  /**
   * Stacks children top to bottom, centering each one horizontally, with the same gap rule as
   * onMeasure so the positions add up to the measured height.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The invite row is positioned again by the loop below, and the loop's placement is the one
    // that remains.
    UiUtils.layoutAt(inviteItem, 0, 0);
    int top = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      // Centering matters for children narrower than the parent; full-width children land at x
      // equal to 0.
      UiUtils.layoutAt(child, (getMeasuredWidth() - child.getMeasuredWidth()) / 2, top);
      top += child.getMeasuredHeight();
      if (child instanceof Expandable && ((Expandable) child).isExpanded()) {
        top += itemGap;
      }
    }
  }

  /**
   * Clears the avatar image held by the header; a null header means there is nothing to clear.
   */
  @Override
  public void release() {
    if (header == null) {
      return;
    }
    ImageLoadHelper.clearImage(header.avatarView);
  }

  /**
   * Touch callback that never intercepts: onInterceptTouch always returns false, so touches pass
   * through to the view beneath.
   */
  public class NoOpTouchHandler extends ActionCallbacks.ActionCallback {

    @Override
    public boolean onInterceptTouch(boolean started, MotionEvent event, View view) {
      return false;
    }
  }

  /**
   * Top card with the avatar, an editable name, the level icon and progress bar, the bean count
   * and an arrow. It has two layouts, chosen by whether the level progress bar is visible, which
   * updateLoginState ties to the login state.
   */
  public class ProfileHeaderView extends ViewGroup implements Expandable {
    private AvatarFrameView avatarView;
    private TextView nameView;
    private final ImageView levelImage;
    private IconLabelView chatbeanView;
    public ImageView arrowView;
    private ProgressView levelProgress;

    public ProfileHeaderView(Context context) {
      super(context);
      // Opaque white, written as an ARGB literal.
      setBackgroundColor(0xffffffff);

      nameView = new TextView(context);
      nameView.setTextColor(0xff424242);
      nameView.setTextSize(24);
      nameView.setEllipsize(TextUtils.TruncateAt.END);
      nameView.setSingleLine();
      // Starts with the locally known display name; refreshProfile later overwrites it.
      nameView.setText(UserManager.getInstance().getDisplayName());
      addView(nameView);

      // The edit icon needs explicit bounds, because setCompoundDrawables, unlike its
      // WithIntrinsicBounds variant, draws nothing for a drawable with empty bounds.
      Drawable icon = getResources().getDrawable(R.drawable.edit_name_icon);
      icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
      nameView.setCompoundDrawables(null, null, icon, null);
      nameView.setCompoundDrawablePadding(UiUtils.dpToPxRounded(4));

      nameView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (ClickGuard.isFastClick()) {
            return;
          }

          if (!UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().showLogin();
            return;
          }

          // Opens a text dialog prefilled with the current name; only the action button's handling
          // is customised here.
          final InputDialog nameDialog = TalkUiManager.getInstance().showDialogWithTitle(getContext(), UserManager.getInstance().getDisplayName(), "设置昵称", null);
          nameDialog.getActionButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
              final String text = nameDialog.getText();

              // An empty name shows a toast and leaves the dialog open.
              if (StringUtils.isEmpty(text)) {
                TalkUiManager.getInstance().showResultToast("昵称不能为空");
                return;
              }

              // An unchanged name closes the dialog without a request.
              if (text.equals(UserManager.getInstance().getDisplayName())) {
                nameDialog.dismiss();
                return;
              }

              UserManager.getInstance().changeUserName(text, new ResultCallback<Integer>() {
                @Override
                public void onResult(Integer code) {
                  // Only two result codes are handled: -3 shows a too-short toast and keeps the
                  // dialog, and 0 commits the name. Any other code leaves the dialog open with no
                  // message.
                  switch (code) {
                    case -3:
                      TalkUiManager.getInstance().showResultToast("用户名不能小于2个字符哦~");
                      break;
                    case 0:
                      // The profile model and the label are updated inside a posted task. The
                      // dismiss below runs straight away in this callback, so it can happen before
                      // that task.
                      TalkUiManager.getInstance().post(new BaseTask() {
                        @Override
                        public void execute() {
                          UserManager.getInstance().getProfile().setName(text);

                          nameView.setText(text);
                          nameView.requestLayout();
                        }
                      });

                      nameDialog.dismiss();
                      break;
                  }
                }
              });
            }
          });
        }
      });

      levelImage = new ImageView(context);
      levelImage.setScaleType(ImageView.ScaleType.FIT_XY);
      addView(levelImage);

      chatbeanView = new IconLabelView(context, R.drawable.user_self_chatbean, "");
      chatbeanView.setIconLeftPadding(UiUtils.dpToPx(6));
      chatbeanView.setDimensions(UiUtils.dpToPx(75), UiUtils.dpToPx(20), UiUtils.dpToPx(16), UiUtils.dpToPx(4));
      addView(chatbeanView);

      arrowView = new ImageView(context);
      addView(arrowView);

      avatarView = new AvatarFrameView(context);
      addView(avatarView);

      // Tapping the avatar offers a one-item popup; index 0 opens the picture picker.
      avatarView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ListPopup listPopup = new ListPopup(getContext());
          listPopup.setList(new String[]{"更换个人头像"});
          listPopup.setSelectListener(new ListPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index, String title) {
              switch (index) {
                case 0:
                  // Either camera or read-storage permission is enough to open the picker, which
                  // is launched with an avatar query extra.
                  if (hasPermission(Manifest.permission.CAMERA) || hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    StatisticsCenter.getInstance().onEvent(getContext(), "set_user_userpic");

                    Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                    intent.putExtra("query", "头像");

                    getContext().startActivity(intent);
                  } else {
                    // Without either permission, all three permissions are requested with request
                    // code 8 and the picker is not opened in this tap. The cast requires the
                    // view's context to be an Activity.
                    ActivityCompat.requestPermissions((Activity) getContext(),
                                                      new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                                      8);
                  }

                  break;
              }
            }
          });
          listPopup.show();
        }
      });
      // Rounded progress bar 118dp wide, starting at zero progress until setModel supplies the
      // level data.
      levelProgress = new ProgressView(context);
      levelProgress.setIsRound(true);
      levelProgress.setBgColor(0x5a8d9fae);
      levelProgress.setStepProgress(0, 0);
      levelProgress.setWidth(UiUtils.dpToPx(118));
      addView(levelProgress);

      // Sets the initial visibility; updateLoginState below also sets it, together with the arrow
      // drawable.
      if (UserManager.getInstance().isLoggedIn()) {
        levelProgress.setVisibility(VISIBLE);
      } else {
        levelProgress.setVisibility(GONE);
      }
      updateLoginState();
    }

    /**
     * Displays the count as plain text, so -1 would show as "-1".
     */
    public void setChatbean(int chatbean) {
      chatbeanView.setText(chatbean + "");
    }

    /**
     * Shows how far the user is through the current level using the score and delta from the level
     * model, then animates the bar. The model's level data must not be null.
     */
    public void setModel(WaProfileRequestModel model) {
      WaPointLevelModel mPointLevelModel = model.mPointLevelModel;

      levelProgress.setPercentProgress(mPointLevelModel.mLevelScore, mPointLevelModel.mLevelDelta);
      levelProgress.animateProgress();
    }

    /**
     * Header height is fixed at avatarSize plus sidePadding above and below, 90dp plus 2 times
     * 16dp, or 122dp, whatever the parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);

      UiUtils.measureSquare(arrowView, UiUtils.dpToPx(18));
      UiUtils.measureSquare(avatarView, avatarSize);
      // The name may grow up to 180dp; longer names are cut with an ellipsis because the view is
      // single-line.
      nameView.measure(MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(180), MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
      UiUtils.measureSquare(levelImage, UiUtils.dpToPxRounded(16));
      if (levelProgress.getVisibility() == VISIBLE) {
        UiUtils.measureExact(levelProgress, UiUtils.dpToPxRounded(140), UiUtils.dpToPxRounded(12));
      }

      UiUtils.measureExact(chatbeanView, MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

      // The bean label is always measured, even in the logged-out layout, which never places it.
      setMeasuredDimension(width, avatarSize + sidePadding * 2);

    }

    /**
     * Places children relative to the avatar at (sidePadding, sidePadding). The visibility of the
     * progress bar picks between the logged-in layout and the compact logged-out layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int avatarViewX = sidePadding;
      int avatarViewY = sidePadding;
      UiUtils.layoutAt(avatarView, avatarViewX, avatarViewY);

      int nameViewX = avatarViewX + avatarView.getMeasuredWidth() + UiUtils.dpToPx(20);

      // Logged-in layout: the name sits 12dp right of the avatar at its top. The level icon goes
      // 8dp under the name, with the progress bar 2dp to its right and vertically centered on it.
      // The arrow sits 16dp from the right edge on the same line, and the bean label goes under
      // the level icon, shifted 6dp left.
      if (levelProgress.getVisibility() == VISIBLE) {

        UiUtils.layoutAt(nameView, avatarView.getRight() + UiUtils.dpToPxRounded(12), avatarView.getTop());
        UiUtils.layoutAt(levelImage, nameView.getLeft(), nameView.getBottom() + UiUtils.dpToPxRounded(8));
        UiUtils.layoutAt(levelProgress, levelImage.getRight() + UiUtils.dpToPxRounded(2), UiUtils.getVerticalCenterOffset(levelImage, levelProgress));
        UiUtils.layoutAt(arrowView, getMeasuredWidth() - arrowView.getMeasuredWidth() - UiUtils.dpToPxRounded(16), UiUtils.getVerticalCenterOffset(levelImage, arrowView));
        UiUtils.layoutAt(chatbeanView, nameView.getLeft() - UiUtils.dpToPxRounded(6), levelImage.getBottom() + UiUtils.dpToPxRounded(8));

      } else {
        // Logged-out layout: the name starts at 16 + 90 + 20 = 126dp and is centered vertically
        // against the avatar. The arrow follows directly after the name and is centered in the
        // header, and the level icon sits 4dp after the name.
        int nameViewY = sidePadding + (avatarSize - nameView.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(nameView, nameViewX, nameViewY);

        int arrowViewX = nameView.getRight();
        int arrowViewY = (getMeasuredHeight() - arrowView.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(arrowView, arrowViewX, arrowViewY);

        int leaflevelX = nameView.getRight() + UiUtils.dpToPx(4);
        UiUtils.alignVertically(levelImage, nameView, leaflevelX);
      }

    }

    /**
     * Looks up the drawable named "level" plus the given number by name in the app package, for
     * example level 3 gives level3, then decodes it into the level icon.
     */
    public void setLevelWidth(int levelWidth) {
      ApplicationInfo appInfo = getContext().getApplicationInfo();
      int resID = getResources().getIdentifier("level" + levelWidth, "drawable", appInfo.packageName);
      Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);
      header.levelImage.setImageBitmap(bitmap);
    }

    /**
     * Switches the arrow drawable and the progress bar's visibility. Because onLayout branches on
     * that visibility, this also switches between the two header layouts.
     */
    public void updateLoginState() {
      if (UserManager.getInstance().isLoggedIn()) {
        arrowView.setImageResource(R.drawable.arrow_right_tint_gray);
        levelProgress.setVisibility(VISIBLE);
      } else {
        arrowView.setImageResource(R.drawable.array_right_tink_heavy_gray);
        levelProgress.setVisibility(GONE);
      }
    }

    /**
     * The header is never treated as expanded, so no itemGap follows it.
     */
    @Override
    public boolean isExpanded() {
      return false;
    }
  }

  /**
   * Fixed-size button: a 42dp square icon centered at the top and a full-width 18dp label under
   * it, 66dp by 60dp in all.
   */
  public class IconLabelButton extends FrameLayout {
    private View iconView;
    private TextView labelView;

    public IconLabelButton(@NonNull Context context) {
      super(context);
      iconView = new View(context);
      addView(iconView);
      labelView = new TextView(context);
      labelView.setTextSize(14);
      labelView.setTextColor(0xff424242);
      labelView.setGravity(Gravity.CENTER);
      addView(labelView);
    }

    public void setIcon(int resourceId) {
      iconView.setBackgroundResource(resourceId);
    }

    public void setText(String text) {
      labelView.setText(text);
    }

    public CharSequence getText() {
      return labelView.getText();
    }

    /**
     * Ignores the parent's measure specs and always reports 66dp by 60dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = UiUtils.dpToPx(66);
      int height = UiUtils.dpToPx(60);
      UiUtils.measureExact(iconView, UiUtils.dpToPx(42), UiUtils.dpToPx(42));
      UiUtils.measureExact(labelView, width, UiUtils.dpToPx(18));
      setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // With a 66dp width and a 42dp icon, the icon starts 12dp from the left.
      int iconLeft = (getMeasuredWidth() - iconView.getMeasuredWidth()) / 2;
      UiUtils.layoutAt(iconView, iconLeft, 0);

      // The label starts right at the icon's bottom, 42dp down, with no spacing.
      int labelTop = 0 + iconView.getMeasuredHeight();
      UiUtils.layoutAt(labelView, 0, labelTop);
    }
  }

  /**
   * White strip holding a background card with the task-center and lottery buttons placed side by
   * side in its middle. The card is at most 340dp wide and 96dp tall, centered in the full width.
   */
  public class TaskLotteryPanel extends FrameLayout implements Expandable {
    /**
     * Set to false by the page constructor, so no gap follows the panel.
     */
    public boolean expanded;
    private int panelWidth = UiUtils.dpToPx(340);
    private int panelHeight = UiUtils.dpToPx(96);
    private View panelBackground;
    private IconLabelButton taskButton;
    private IconLabelButton lotteryButton;
    private View divider;


    public TaskLotteryPanel(@NonNull Context context) {
      super(context);

      panelBackground = new View(context);
      panelBackground.setBackgroundResource(R.drawable.user_task_and_lottery_bg);
      addView(panelBackground);

      taskButton = new IconLabelButton(context);
      taskButton.setIcon(R.drawable.task_center_icon);
      taskButton.setText("任务中心");
      taskButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (ClickGuard.isFastClick()) {
            return;
          }

          if (ClickGuard.isContextDestroyed(TaskLotteryPanel.this.getContext())) {
            return;
          }

          // These buttons check only isProfileComplete, then send the user through checkLogin;
          // there is no separate login-prompt branch.
          if (!UserManager.getInstance().isProfileComplete()) {
            UserManager.getInstance().checkLogin();
            return;
          }

          // The screen gets the current bean count, which can still be -1.
          TaskCenterView view = new TaskCenterView(TaskLotteryPanel.this.getContext(), chatbeanCount);
          TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback() {
            @Override
            public void onViewRemoved() {
              // Refreshes the profile when the task screen closes, so a changed bean total or
              // level is shown again.
              refreshProfile();
            }
          });
        }
      });
      addView(taskButton);

      lotteryButton = new IconLabelButton(context);
      lotteryButton.setIcon(R.drawable.lottery_center_icon);
      lotteryButton.setText("抽奖中心");
      lotteryButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (ClickGuard.isFastClick()) {
            return;
          }

          if (ClickGuard.isContextDestroyed(TaskLotteryPanel.this.getContext())) {
            return;
          }

          if (!UserManager.getInstance().isProfileComplete()) {
            UserManager.getInstance().checkLogin();
            return;
          }

          LotteryView view = new LotteryView(TaskLotteryPanel.this.getContext(), chatbeanCount);
          TalkUiManager.getInstance().showViewWithListener(view, new ActionCallbacks.ActionCallback() {

            // The status bar turns black while the lottery screen shows and white again when it is
            // removed, followed by a profile refresh.
            @Override
            public void onShown() {
              StatusBarUtil.setStatusBarColor(TalkUiManager.activity, Color.BLACK);
            }

            @Override
            public void onViewRemoved() {
              StatusBarUtil.setStatusBarColor(TalkUiManager.activity, Color.WHITE);
              refreshProfile();
            }
          });
        }
      });
      addView(lotteryButton);

      divider = new View(context);
      divider.setBackgroundColor(0xffe5e5e5);
      addView(divider);

      setBackgroundColor(0xffffffff);
    }

    @Override
    public boolean isExpanded() {
      return expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = panelHeight;

      // Card width is the full width minus 16dp, capped at 340dp and never negative. A 360dp-wide
      // page gives 340dp, and a 300dp-wide page gives 284dp.
      panelWidth = Math.max(0, Math.min(UiUtils.dpToPx(340), width - UiUtils.dpToPxRounded(16)));

      UiUtils.measureExact(panelBackground, panelWidth, panelHeight);
      // The buttons ignore these arguments and measure themselves at 66dp by 60dp.
      UiUtils.measureExact(taskButton, 0, 0);
      UiUtils.measureExact(lotteryButton, 0, 0);

      setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int panelLeft = (getMeasuredWidth() - panelWidth) / 2;
      int panelTop = 0;
      UiUtils.layoutAt(panelBackground, panelLeft, panelTop);

      // Centers both buttons with a 32dp gap between them inside the card. For a 340dp card the
      // task button starts (340 - 2 * 66 - 32) / 2 = 88dp into the card.
      int taskLeft = panelLeft + ((panelWidth - taskButton.getMeasuredWidth() * 2 - UiUtils.dpToPxRounded(32)) / 2);
      // With a 96dp panel and a 60dp button the top offset is 18dp.
      int taskTop = (panelHeight - taskButton.getMeasuredHeight()) / 2;
      UiUtils.layoutAt(taskButton, taskLeft, taskTop);

      // The lottery button starts one button width plus the 32dp gap after the task button, 98dp
      // further right.
      int lotteryLeft = taskLeft + (taskButton.getMeasuredWidth() + UiUtils.dpToPxRounded(32));
      int lotteryTop = taskTop;
      UiUtils.layoutAt(lotteryButton, lotteryLeft, lotteryTop);
    }
  }

  /**
   * One 50dp menu row: icon, title, optional description, arrow and bottom divider. Some titles
   * add extra content: a badge scroller makes the row 114dp tall, an achievements strip makes it
   * 123dp, and certain titles get a small tag next to the arrow.
   */
  public class MenuItemView extends ViewGroup implements Expandable {
    public boolean expanded;
    private ImageView iconView;
    private TextView labelView;
    private TextView descView;
    private ImageView arrowView;
    private View dividerView;
    private TextView tagView;

    private HorizontalScrollView badgeScroll;
    /**
     * Height of the top line, used both as the plain row height and as the band in which the icon,
     * title, description and arrow are centered vertically.
     */
    private int collapsedHeight;
    private int badgeHeight;
    private int achievementHeight;
    private AchievementCupsView achievementView;

    public MenuItemView(Context context, int iconRes, String title) {
      super(context);
      setBackgroundColor(0xffffffff);
      collapsedHeight = UiUtils.dpToPx(50);
      badgeHeight = UiUtils.dpToPx(114);
      achievementHeight = UiUtils.dpToPx(123);
      iconView = new ImageView(context);
      iconView.setImageResource(iconRes);
      addView(iconView);

      labelView = new TextView(context);
      labelView.setText(title);
      labelView.setTextColor(0xff424242);
      labelView.setTextSize(16);
      addView(labelView);

      descView = new TextView(context);
      descView.setTextColor(0xff808080);
      descView.setTextSize(16);
      addView(descView);

      arrowView = new ImageView(context);
      arrowView.setImageResource(R.drawable.arrow_right_tint_gray);
      arrowView.setVisibility(GONE);
      addView(arrowView);

      dividerView = new View(context);
      dividerView.setBackgroundColor(0xffeff1f4);
      addView(dividerView);

      // The extra content is chosen once from the exact title text at construction and never
      // changes afterwards.
      if (title.equals("徽章")) {
        badgeScroll = new HorizontalScrollView(context);
        addView(badgeScroll);
        badgeScroll.addView(badgeContainer);
      } else if (title.equals("我的成就")) {
        achievementView = new AchievementCupsView(context);
        achievementView.setTextColor(0xffa6a6a6);
        addView(achievementView);
      } else if ((title.contains("玩转聊豆")
                  || title.contains("幸运大抽奖")
                  || title.contains("UP升级")
                  || title.contains("任务赚取"))
                 && UserManager.getInstance().isLoggedIn()
              ) {
        // The tag only exists if the user was logged in when the row was built; logging in later
        // does not add it.
        tagView = new TextView(context);
        tagView.setTextSize(14);
        tagView.setTextColor(0xffff6627);
        int paddingH = UiUtils.dpToPx(8);
        int paddingV = UiUtils.dpToPx(2);
        tagView.setPadding(paddingH, paddingV, paddingH, paddingV);
        tagView.setBackgroundResource(R.drawable.border_ff6627_12);
        tagView.setGravity(Gravity.CENTER);
        addView(tagView);

        // Each of the four title markers maps to its own tag text, and the last branch covers the
        // fourth marker.
        if (title.contains("玩转聊豆")) {
          tagView.setText("抽奖");
        } else if (title.contains("幸运大抽奖")) {
          tagView.setText("抽话费");
        } else if (title.contains("UP升级")) {
          tagView.setText("攻略");
        } else {
          tagView.setText("签到");
        }
      }
    }

    /**
     * The arrow starts hidden, so rows that never call this show no arrow.
     */
    public void showArrow() {
      arrowView.setVisibility(VISIBLE);
    }

    /**
     * Makes the description visible and sets its text; it is shown just after the title.
     */
    public void setDesc(String desc) {
      descView.setVisibility(VISIBLE);
      descView.setText(desc);
    }

    /**
     * The row height is 50dp, or the badge or achievement height when that content exists. The
     * divider is half a dp tall and spans the width minus sidePadding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int height = collapsedHeight;
      int width = MeasureSpec.getSize(widthMeasureSpec);

      iconView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      arrowView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      labelView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      descView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

      // The badge scroller takes the full width and 53dp of height below the top line.
      if (badgeScroll != null) {
        int scrollHeight = UiUtils.dpToPx(53);
        UiUtils.measureExact(badgeScroll, width, scrollHeight);
        height = badgeHeight;
      } else if (achievementView != null) {
        UiUtils.measureExact(achievementView, width - UiUtils.dpToPx(78), 0);
        height = achievementHeight;
      }
      if (tagView != null) {
        tagView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      }

      // Measured width minus the inset, so when placed at x equal to sidePadding the divider
      // reaches the right edge.
      UiUtils.measureExact(dividerView, width - UserHomeView.this.sidePadding, UiUtils.dpToPxFloat(.5f));

      setMeasuredDimension(width, height);
    }

    /**
     * Centers icon, title, description and arrow within the 50dp top band, puts any extra content
     * below that band, and puts the divider along the bottom edge of the whole row.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int startX = UserHomeView.this.sidePadding;
      int startY = (collapsedHeight - iconView.getMeasuredHeight()) / 2;
      UiUtils.layoutAt(iconView, startX, startY);

      // The title always starts at 50dp, whatever the icon width.
      int startXTitle = UiUtils.dpToPx(50);
      int startYTitle = (collapsedHeight - labelView.getMeasuredHeight()) / 2;
      UiUtils.layoutAt(labelView, startXTitle, startYTitle);

      // The description starts half of sidePadding after the title's measured width, so 8dp when
      // sidePadding is 16dp.
      int startXDesc = startXTitle + labelView.getMeasuredWidth() + UserHomeView.this.sidePadding / 2;
      int startYDesc = (collapsedHeight - descView.getMeasuredHeight()) / 2;
      UiUtils.layoutAt(descView, startXDesc, startYDesc);

      // The arrow's right edge sits sidePadding in from the row's right edge.
      int arrowStartX = getMeasuredWidth() - UserHomeView.this.sidePadding - arrowView.getMeasuredWidth();
      int arrowStartY = (collapsedHeight - arrowView.getMeasuredHeight()) / 2;
      UiUtils.layoutAt(arrowView, arrowStartX, arrowStartY);

      if (badgeScroll != null) {
        int scrollStartY = UiUtils.dpToPx(57);
        UiUtils.layoutAt(badgeScroll, 0, scrollStartY);
      } else if (achievementView != null) {
        int achieveY = iconView.getBottom() + UiUtils.dpToPx(8);
        UiUtils.layoutAt(achievementView, 0, achieveY);
      }

      if (tagView != null) {
        // The tag sits 2dp left of the arrow and is centered on the whole row height, which is
        // 50dp for tagged rows since they have no extra content.
        int tagStartX = arrowStartX - (tagView.getMeasuredWidth() + UiUtils.dpToPx(2));
        int tagStartY = (getMeasuredHeight() - tagView.getMeasuredHeight()) / 2;
        UiUtils.layoutAt(tagView, tagStartX, tagStartY);
      }

      // Aligned to the bottom of the measured height, so it moves down with the taller badge and
      // achievement rows.
      UiUtils.layoutAt(dividerView, UserHomeView.this.sidePadding, getMeasuredHeight() - dividerView.getMeasuredHeight());
    }

    @Override
    public boolean isExpanded() {

      // This query also hides the divider of expanded rows. The parent's measure and layout loops
      // call it on every pass, which keeps the divider in step with the expanded flag.
      if (expanded) {
        dividerView.setVisibility(GONE);
      } else {
        dividerView.setVisibility(VISIBLE);
      }
      return expanded;
    }
  }

  /**
   * Returns whether the permission is currently granted to the app, as reported by ActivityCompat
   * for this view's context.
   */
  public boolean hasPermission(@NonNull String permission) {
    Context context = this.getContext();
    int status = ActivityCompat.checkSelfPermission(context, permission);
    return status == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Children implementing this ask the parent for an itemGap below themselves while isExpanded()
   * returns true; other children get no gap.
   */
  interface Expandable {
    public boolean isExpanded();
  }
}
