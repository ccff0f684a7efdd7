/*
 * Builds the account-binding settings screen from the current user profile: a title bar, phone,
 * WeChat and QQ rows, and a change-password row, all routed through the one onClick handler. The
 * constructor reads the profile once to choose icons and texts, then refreshPhone replaces the
 * phone row's subtitle with a masked number or a bind prompt. The view registers with EventCenter
 * when constructed and unregisters when detached. While registered, phone-binding events rerun
 * refreshPhone, so the row reflects a bind made in the PhoneBindView popup. Measuring uses the
 * screen width and fixed dp heights, and layout stacks rows from the top.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import zmcn.fenbedex.zm.R;

public class AccountBindingView extends ViewGroup implements View.OnClickListener, BusListener {
  private TitleBar2 titleBar;
  private SettingItemView2 phoneItem, wechatItem, qqItem;
  private View divider;
  private TextView changePassword;
  private ImageView arrow;
  private int padding;

  public AccountBindingView(Context context) {
    super(context);
    setBackgroundColor(UiUtils.getListBackgroundColor());

    padding = UiUtils.dpToPx(16);

    titleBar = new TitleBar2(context);
    titleBar.setEnableShadow(true);
    titleBar.setTitle("账号绑定");
    addView(titleBar);

    // When a number is stored, the phone row gets it as its subtitle; when none is stored, it gets
    // a bind prompt as its detail text. Later in this constructor, refreshPhone overwrites that
    // subtitle.
    String phoneItemDes = "", phoneItemHint;
    int phoneItemIcon;

    if (!TextUtils.isEmpty(UserManager.getInstance().getProfile().getPhone())) {
      phoneItemDes = UserManager.getInstance().getProfile().getPhone();
      phoneItemHint = "";
      phoneItemIcon = R.drawable.phone_binding;

    } else {
      phoneItemHint = "绑定手机号";
      phoneItemIcon = R.drawable.phone_unbinding;
    }
    phoneItem = new SettingItemView2(context, phoneItemIcon, "手机号", phoneItemDes, phoneItemHint);
    phoneItem.setOnClickListener(this);
    addView(phoneItem);

    String wechatItemDes = "";
    int wechatItemIcon;
    // The WeChat row shows the openId as its subtitle when one is present; otherwise only the
    // unbound icon marks its state.
    if (!TextUtils.isEmpty(UserManager.getInstance().getProfile().getWechat().openId)) {
      wechatItemDes = UserManager.getInstance().getProfile().getWechat().openId;
      wechatItemIcon = R.drawable.wechat_binding;
    } else {
      wechatItemIcon = R.drawable.wechat_unbinding;
    }
    wechatItem = new SettingItemView2(context, wechatItemIcon, "微信", wechatItemDes, "");
    wechatItem.setOnClickListener(this);
    addView(wechatItem);

    int qqItemIcon;
    // For QQ only the icon depends on the binding; the row's subtitle and detail stay empty either
    // way.
    if (!TextUtils.isEmpty(UserManager.getInstance().getProfile().getQq().openId)) {
      String qqItemDes = UserManager.getInstance().getProfile().getQq().openId;
      qqItemIcon = R.drawable.qq_binding;
    } else {
      qqItemIcon = R.drawable.qq_unbinding;
    }
    qqItem = new SettingItemView2(context, qqItemIcon, "QQ", "", "");
    qqItem.setOnClickListener(this);
    addView(qqItem);

    // The white divider has a click listener, but its branch in onClick does nothing, so taps on
    // it are consumed.
    divider = new View(getContext());
    divider.setBackgroundColor(Color.WHITE);
    divider.setOnClickListener(this);
    addView(divider);

    // 修改密码
    changePassword = new TextView(getContext());
    changePassword.setTextColor(0xFF424242);
    changePassword.setTextSize(15);
    changePassword.setText("修改密码");
    changePassword.setBackgroundColor(Color.WHITE);
    changePassword.setGravity(Gravity.CENTER_VERTICAL);
    changePassword.setOnClickListener(this);
    // Left padding reuses the 16dp inset computed above; the row's height is still forced to 60dp
    // in onMeasure.
    changePassword.setPadding(padding, UiUtils.dpToPx(20), 0, UiUtils.dpToPx(20));
    addView(changePassword);

    //  箭头
    arrow = new ImageView(getContext());
    arrow.setImageResource(R.drawable.setting_arrow_right);
    addView(arrow);

    refreshPhone();

    // This is the only registration, so once onDetachedFromWindow removes the listener, a
    // re-attached instance receives no more events.
    EventCenter.getInstance().addListener(this);
  }

  /**
   * Hides any open soft keyboard as the screen goes away, and pairs the constructor's addListener
   * with removeListener so EventCenter stops calling this view.
   */
  @Override protected void onDetachedFromWindow() {
    TalkUiManager.getInstance().hideKeyboard();
    EventCenter.getInstance().removeListener(this);
    super.onDetachedFromWindow();
  }


  /**
   * Width comes from the screen rather than widthMeasureSpec, and height takes the spec size
   * whatever its mode. Each child is measured to an exact fixed size: 67dp for the title bar, 60dp
   * for the rows and 6 by 12dp for the arrow.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int width = UiUtils.getScreenWidth();
    int itemHeight = ViewUtil.dpToPx(getContext(), 60);

    UiUtils.measureExact(titleBar, width, ViewUtil.dpToPx(getContext(), 67));
    ViewUtil.measureExact(phoneItem, width, itemHeight);
    ViewUtil.measureExact(wechatItem, width, itemHeight);
    ViewUtil.measureExact(qqItem, width, itemHeight);
    ViewUtil.measureExact(divider, width, itemHeight);
    ViewUtil.measureExact(changePassword, width, itemHeight);
    ViewUtil.measureExact(arrow, ViewUtil.dpToPx(getContext(), 6), ViewUtil.dpToPx(getContext(), 12));

    setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
  }

  /**
   * Rows are stacked by accumulating y. The title bar sits at 0 and the phone row at 67dp; the
   * phone row's 60dp plus an 8dp gap then puts the change-password row at 135dp.
   */
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int itemHeight = ViewUtil.dpToPx(getContext(), 60);
    int y = 0;
    UiUtils.layoutAt(titleBar, 0, y);
    y += titleBar.getMeasuredHeight();
    ViewUtil.layoutAt(phoneItem, 0, y);
    y += (phoneItem.getMeasuredHeight() + UiUtils.dpToPx(8));
    ViewUtil.layoutAt(changePassword, 0, y);
  }

  /**
   * Only ItemInfo events whose kind equals PhoneBindView.eventType are handled; everything else is
   * ignored.
   */
  @Override public void onEvent(final Object obj) {
    if (obj instanceof ItemInfo) {
      if (((ItemInfo) obj).kind == PhoneBindView.eventType) {
        refreshPhone();
      }
    }
  }

  /**
   * Masks the stored phone as its first three characters, four asterisks and everything from index
   * 7 on. For example, 13812345678 becomes 138****5678 and 1234567 becomes 123****. An empty
   * string shows the bind prompt instead.
   */
  private void refreshPhone() {
    String phone = UserManager.getInstance().getProfile().getPhone();
    if ("".equals(phone)) {
      phoneItem.setDescribe("绑定手机号");
    } else {
      String drawText = "***********";
      // A null number, or one shorter than seven characters, makes substring throw. The exception
      // is swallowed and the eleven-asterisk placeholder is shown.
      try {
        StringBuilder sb = new StringBuilder();
        sb.append(phone.substring(0, 3));
        sb.append("****");
        sb.append(phone.substring(7, phone.length()));
        drawText = sb.toString();
      } catch (Exception ignore) {
      }
      phoneItem.setDescribe(drawText);
    }
  }

  /**
   * A tap on the phone row opens the PhoneBindView popup only when no phone is stored; otherwise
   * it shows a result toast. The change-password row opens PasswordResetView only when a phone is
   * stored, and toasts otherwise.
   */
  @Override public void onClick(View view) {
    if (view == this.phoneItem) {
      // 手机绑定画面
      if (TextUtils.isEmpty(UserManager.getInstance().getProfile().getPhone())) {
        // 没有手机号码
        TalkUiManager.getInstance().showPopup(new PhoneBindView(getContext()), new ActionCallbacks.ActionCallback());
      } else {
        // 已绑定手机号
        TalkUiManager.getInstance().showResultToast("已经绑定过手机号");
      }
    } else if (view == this.divider) {
      //nothing
    } else if (view == changePassword) {
      // 修改密码
      if (TextUtils.isEmpty(UserManager.getInstance().getProfile().getPhone())) {
        TalkUiManager.getInstance().showResultToast("未绑定手机号");
      } else {
        PasswordResetView prev = new PasswordResetView(getContext());
        TalkUiManager.getInstance().showPopup(prev, new ActionCallbacks.ActionCallback());
      }
    }
  }
}
