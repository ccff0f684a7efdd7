/*
 * Builds a full-screen editor for the signed-in user's profile: a title bar sits above a scroll
 * view, and the scroll view holds a ProfileListView that stacks rows for avatar, nickname,
 * signature, gender, birthday, school, career, interests and phone binding. Every row reads its
 * value from UserManager's profile when refreshed; the list refreshes all rows once at the end of
 * its constructor, and listeners registered on UserManager refresh single rows again after edits
 * made in other views. Edits go out through UserManager update calls, whose callbacks also set
 * TaskFlags entries when enterFromTask is true. The birthday row hands its date picker back to the
 * outer view's onDateSet, which reaches the row through the shared birthdayRow field.
 */
package cn.fenbedex.talkmoment.home.user;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.card_feature.task.TaskFlags;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.ActionCallbacks;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.Callbacks;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import unnamed.InterestTagView;
import unnamed.PasswordResetView;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StatisticsCenter;
import unnamed.StringUtils;
import unnamed.TopicItem;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

// 用户名片信息编辑页，用于编辑你的个人信息
public class UserProfileView extends FrameLayout implements DatePickerDialog.OnDateSetListener {

    private TitleBar2 titleBar;

    private ScrollView scrollView;

    /**
     * When true, the title bar hides its back button and shows a done action instead, so the page
     * can only be left through that action.
     */
    private boolean showDoneAction;

    /**
     * Read inside the listener and update callbacks when they fire, not at construction, so
     * setEnterFromTask still takes effect when it is called after the view is built.
     */
    private boolean enterFromTask = false;

    /**
     * Delegates with showDoneAction false, which keeps the title bar's back button.
     */
    public UserProfileView(@NonNull Context context) {
        this(context , false);
    }

    public void setEnterFromTask(boolean enterFromTask) {
        this.enterFromTask = enterFromTask;
    }

    public UserProfileView(@NonNull Context context , boolean showDoneAction) {
        super(context);

        this.showDoneAction = showDoneAction;

        titleBar = new TitleBar2(context);
        titleBar.setTitle("个人资料");
        addView(titleBar);

        if (this.showDoneAction) {
            titleBar.getBackButton().setVisibility(GONE);
            titleBar.getTitle().setPadding(UiUtils.dpToPxRounded(16) , 0 , 0 , 0);
            titleBar.setActionText("完成");
            // The done action only dismisses the current view through TalkUiManager; profile edits
            // are already sent one by one as each row changes, so there is nothing left to save
            // here.
            titleBar.setAction(new BaseTask() {
                @Override
                public void execute() {
                    TalkUiManager.getInstance().dismissCurrent();
                }
            });
        }

        scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(UiUtils.getListBackgroundColor());
        // The whole row list is built and first refreshed inside this constructor call, which also
        // registers its UserManager listeners.
        scrollView.addView(new ProfileListView(context));
        addView(scrollView);
    }

    /**
     * Fills the full size given by the parent. The title bar has to be measured first, because the
     * scroll view gets only the height left below it; for a 1920 px tall spec and a 144 px title
     * bar, the scroll view is measured at 1776 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width , height);
        UiUtils.measureExact(titleBar , width , 0);

        UiUtils.measureExact(scrollView , width , height - titleBar.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar , 0 , 0);

        // Places the scroll view directly under the title bar, using the same measured title
        // height that onMeasure subtracted.
        UiUtils.layoutAt(scrollView , 0, titleBar.getMeasuredHeight());
    }


    /**
     * Assigned in the ProfileListView constructor and read by onDateSet. The date picker that
     * calls onDateSet can only be opened from this row, so the field is set by then.
     */
    private ProfileItemView birthdayRow;




    /**
     * Receives the picked date from the birthday row's date picker. The picker's month is
     * zero-based, so it is shifted by one before the "yyyy-MM-dd" text is built and parsed to
     * local-midnight milliseconds. A future date shows a toast and sends nothing; otherwise the
     * value goes to UserManager.updateBirthday.
     */
    @Override
    public void onDateSet(DatePickerDialog view, final int year, final int monthOfYear, final int dayOfMonth) {
        final int month = monthOfYear + 1;
        String birth = year + "-" + month + "-" + dayOfMonth;
        final long birthdayValue = parseTimeMillis(birth , "yyyy-MM-dd");

        if (birthdayValue > System.currentTimeMillis()) {
            TalkUiManager.getInstance().showResultToast("生日不能大于当前日期");
            return;
        }

        UserManager.getInstance().updateBirthday(birthdayValue ,
                new ResultCallback<String>() {
                    @Override
                    public void onResult(String obj) {
                        // A null result means the update succeeded, so the birthday is stored in
                        // the local profile and the row redraws it. A non-null result is an error
                        // message and is shown as a toast as it is.
                        if (obj == null) {
                            String birth = year + "-" + month + "-" + dayOfMonth;
                            UserManager.getInstance().getProfile().setBirthday(parseTimeMillis(birth , "yyyy-MM-dd"));
                            birthdayRow.refresh();
                        } else {
                            TalkUiManager.getInstance().showResultToast(obj);
                        }
                    }
                });

    }


    /**
     * Parses the text with the given pattern in the default time zone and returns epoch
     * milliseconds. A ParseException is printed and 0 is returned; the birthday row shows 0 as the
     * "click to set birthday" prompt.
     */
    public long parseTimeMillis(String time, String type) {
        SimpleDateFormat format = new SimpleDateFormat(type, Locale.CHINA);
        try {
            Date date = format.parse(time);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            return c.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stacks its children top to bottom in the order the constructor adds them, with a fixed gap
     * under any ProfileRow whose hasSpacing returns true. Each value TextView opens its own
     * editor, and each row's Refreshable copies the current profile field back into that TextView.
     */
    class ProfileListView extends FrameLayout {

        public ProfileListView(@NonNull Context context) {
            super(context);

            addView(new AvatarItemView(context));

            final TextView nicknameValue = createValueView("");
            nicknameValue.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The nickname editor saves on its own; the nickname row here only redraws
                    // through the addIdListener callback registered below.
                    TalkUiManager.getInstance().showViewWithListener(new NicknameEditView(getContext()) , ActionCallbacks.getLifecycleListener());
                }
            });


            final ProfileItemView nicknameRow = new ProfileItemView(context, "昵称", new Refreshable() {
                @Override
                public void refresh() {
                    nicknameValue.setText(UserManager.getInstance().getProfile().getDisplayName());
                }
            });
            nicknameRow.setContent(nicknameValue);
            addView(nicknameRow);
            // Fires on the listener kind registered with addIdListener: it sets the daily flag in
            // TaskFlags when the page came from a task, then redraws the nickname row.
            UserManager.getInstance().addIdListener(new Callbacks.AvatarCallback() {
                @Override
                public void onAvatar(String name) {
                    if (UserProfileView.this.enterFromTask) {
                        TaskFlags.getInstance().setDailySignedIn(true);
                    }
                    nicknameRow.refresh();
                }
            });

            final TextView signatureValue = createValueView("");
            signatureValue.setOnClickListener((new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The arguments are dialog title, current description, an empty string, the
                    // "unchanged" message and the input hint. The ResultCallback receives the text
                    // the dialog hands back.
                    TalkUiManager.getInstance().showViewWithListener(new InputDialogView(getContext(), "编辑签名",
                            UserManager.getInstance().getProfile().getDescription(),

                            "",
                            "签名未修改哦~",
                            "请输入你的个性签名",  new ResultCallback<String>() {
                        @Override
                        public void onResult(String obj) {
                            StatisticsCenter.getInstance().onEvent(getContext() , "set_user_signature");
                            UserManager.getInstance().updateDescription(obj, new ResultCallback<Integer>() {
                                @Override
                                public void onResult(Integer obj) {
                                    // Result 0 is treated as success and closes the dialog, its
                                    // feature layer and the keyboard. Any other code leaves the
                                    // dialog open so the user can retry; the row itself redraws
                                    // through the description listener, not here.
                                    if (obj == 0) {
                                        TalkUiManager.getInstance().hideFeature();
                                        TalkUiManager.getInstance().dismissCurrent();
                                        TalkUiManager.getInstance().hideKeyboard();
                                    }
                                }
                            });
                        }
                    }), ActionCallbacks.getLifecycleListener());
                }

            }));


            final ProfileItemView signatureRow = new ProfileItemView(context, "简介", new Refreshable() {
                @Override
                public void refresh() {
                    String signature = UserManager.getInstance().getProfile().getDescription();
                    // A null or empty description shows the "tap to set signature" prompt instead
                    // of a blank value.
                    if (signature != null && !signature.isEmpty()) {
                        signatureValue.setText(signature);
                    } else {
                        signatureValue.setText("点击设置个人签名");
                    }
                }
            });
            signatureRow.setContent(signatureValue);
            addView(signatureRow);
            UserManager.getInstance().addDescListener(new Callbacks.PhoneCallback() {
                @Override
                public void onPhone(String phone) {
                    signatureRow.refresh();
                }
            });

            // The gender row has no UserManager listener; it redraws only from refreshItems and
            // from GenderItemView's own update callback.
            final GenderItemView genderItem = new GenderItemView(context);
            final ProfileItemView genderRow = new ProfileItemView(context, "性别", new Refreshable() {
                @Override
                public void refresh() {
                    genderItem.refresh();
                }
            });
            genderRow.setContent(genderItem);
            addView(genderRow);


            final TextView birthdayValue = createValueView("");
            birthdayValue.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    StatisticsCenter.getInstance().onEvent(getContext() , "set_user_birthday");
                    Calendar calendar = Calendar.getInstance();
                    // Opens the picker on today's date with the outer view as its listener, so the
                    // chosen date arrives in UserProfileView.onDateSet. The cast needs the view's
                    // context to be an Activity, since the dialog is shown through that Activity's
                    // fragment manager.
                    DatePickerDialog dialog = DatePickerDialog.newInstance(UserProfileView.this, calendar.get(Calendar.YEAR), // Year
                            calendar.get(Calendar.MONTH), // Month
                            calendar.get(Calendar.DAY_OF_MONTH) // Day
                    );
                    dialog.setVersion(DatePickerDialog.Version.VERSION_1);
                    dialog.setAccentColor(0xff117bfd);
                    dialog.setCancelText("取消");
                    dialog.setOkText("确定");
                    dialog.show(((Activity) getContext()).getFragmentManager() , "Datepickerdialog");
                }
            });
            birthdayRow = new ProfileItemView(context, "生日", new Refreshable() {
                @Override
                public void refresh() {
                    // A birthday of 0 counts as unset and shows the prompt; any other value is
                    // formatted back to "yyyy-MM-dd" in the default time zone, matching how
                    // onDateSet parsed it.
                    if (UserManager.getInstance().getProfile().getBirthday() == 0) {
                        birthdayValue.setText("点击设置生日");
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd" , Locale.CHINA);
                        String birth = sdf.format(UserManager.getInstance().getProfile().getBirthday());
                        birthdayValue.setText(birth);
                    }

                }
            });
            birthdayRow.setContent(birthdayValue);
            addView(birthdayRow);

            final TextView schoolValue = createValueView("");
            schoolValue.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    TalkUiManager.getInstance().showViewWithListener(new InputDialogView(getContext() , "编辑学校",
                            UserManager.getInstance().getProfile().getSchool(),
                            "",
                            "学校未修改哦~",
                            "请输入你的学校" , new ResultCallback<String>() {
                        @Override
                        public void onResult(final String obj) {
                            UserManager.getInstance().updateSchool(obj, new ResultCallback<Integer>() {
                                @Override
                                public void onResult(Integer obj) {
                                    // As with the signature, only result 0 closes the dialog. The
                                    // school row then redraws through addSchoolListener.
                                    if (obj == 0) {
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


            final ProfileItemView schoolRow = new ProfileItemView(context, "学校", new Refreshable() {
                @Override
                public void refresh() {
                    // StringUtils.isBlank is used here, so a school made only of whitespace also
                    // shows the "find schoolmates" prompt.
                    if (StringUtils.isBlank(UserManager.getInstance().getProfile().getSchool())) {
                        schoolValue.setText("填写学校，发现校友");
                    } else {
                        schoolValue.setText(UserManager.getInstance().getProfile().getSchool());
                    }
                }
            });
            schoolRow.setContent(schoolValue);
            addView(schoolRow);
            UserManager.getInstance().addSchoolListener(new Callbacks.NameCallback() {
                @Override
                public void onName(String school) {
                    schoolRow.refresh();
                }
            });


            final TextView careerValue = createValueView("");
            careerValue.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The occupation picker saves on its own; the career row redraws through
                    // addCareerListener when the career changes.
                    TalkUiManager.getInstance().showViewWithListener(new WaOccupationPickView(context),
                            ActionCallbacks.getLifecycleListener());

                }
            });


            final ProfileItemView careerRow = new ProfileItemView(context, "职业", new Refreshable() {
                @Override
                public void refresh() {
                    // Only a null career shows the prompt; a non-null career shows its
                    // getCareerText.
                    if (UserManager.getInstance().getProfile().getCareer() == null) {
                        careerValue.setText("填写职业，发现同行");
                    } else {
                        careerValue.setText(UserManager.getInstance().getProfile().getCareer().getCareerText());
                    }
                }
            });
            careerRow.setContent(careerValue);
            addView(careerRow);
            UserManager.getInstance().addCareerListener(new Callbacks.CareerCallback() {
                @Override
                public void onCareer(UserBadge badge) {
                    careerRow.refresh();
                }
            });

            // Holds the interest tags and, unlike the other rows, takes a variable height;
            // ProfileItemView measures the row titled with this label differently so the tags can
            // wrap.
            final TagFlowLayout interestTags = new TagFlowLayout(getContext());
            interestTags.setAlign(0);
            interestTags.setGapHorizonal(UiUtils.dpToPxRounded(8));
            interestTags.setGapVertical(UiUtils.dpToPxRounded(12));
            interestTags.setPadding(0 , UiUtils.dpToPxRounded(16) , 0 , UiUtils.dpToPxRounded(16));
            // Tapping anywhere on the tag area opens InterestTagView. The interests row redraws
            // through the taste listener after a change.
            interestTags.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InterestTagView tagView = new InterestTagView(getContext(), false, null);
                    TalkUiManager.getInstance().showView(tagView);
                }
            });
            final ProfileItemView interestRow = new ProfileItemView(context, "兴趣", new Refreshable() {
                @Override
                public void refresh() {
                    // A null taste list leaves the tags as they were. Otherwise setModels is run
                    // later through TalkUiManager.post, not inside the refresh call itself.
                    if (UserManager.getInstance().getProfile().getTaste() == null) {
                        return;
                    }
                    TalkUiManager.getInstance().post(new BaseTask() {
                        @Override
                        public void execute() {
                            interestTags.setModels(UserManager.getInstance().getProfile().getTaste());
                        }
                    });
                }
            });
            interestRow.setContent(interestTags);
            // Adds the list's gap below the interests row, both when measuring and when laying
            // out.
            interestRow.needsSpacing = true;
            addView(interestRow);
            UserManager.getInstance().addTasteListener(new Callbacks.TagListCallback() {
                @Override
                public void onTagList(List<TopicItem> tagList) {
                    interestRow.refresh();
                }
            });

            final TextView phoneValue = createValueView("");
            phoneValue.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    String phone = UserManager.getInstance().getProfile().getPhone();
                    // Without a bound phone the row only shows a toast; a password reset is opened
                    // only when a phone number exists.
                    if (TextUtils.isEmpty(phone)) {
                        TalkUiManager.getInstance().showResultToast("未绑定手机号");
                        return;
                    }
                    PasswordResetView resetView = new PasswordResetView(getContext());
                    TalkUiManager.getInstance().showViewWithListener(resetView , new unnamed.ActionCallbacks.ActionCallback());
                }
            });
            // The row is titled for setting a password, but its value shows the phone binding
            // state, masked as shown in refresh.
            final ProfileItemView passwordRow = new ProfileItemView(context, "设置密码", new Refreshable() {
                @Override
                public void refresh() {
                    String phone = UserManager.getInstance().getProfile().getPhone();
                    // A null or empty phone counts as unbound, matching the click handler.
                    if (TextUtils.isEmpty(phone)) {
                        phoneValue.setText("绑定手机号");
                    } else {
                        String s = "***********";
                        try {
                            // Keeps the first three and last four characters. For example,
                            // "13812345678" shows as "138****5678". A phone shorter than seven
                            // characters throws here and keeps the all-asterisk mask.
                            s = phone.substring(0 , 3) + "****" + phone.substring(7 , phone.length());
                        } catch (Exception e1) {
                        }
                        phoneValue.setText("已绑定手机:" + s);
                    }
                }
            });
            passwordRow.setContent(phoneValue);
            passwordRow.setArrowVisible(true);
            addView(passwordRow);

            // Fills every row once after all rows and listeners exist; before this call the value
            // views still hold their empty initial text.
            refreshItems();
        }

        /**
         * Refreshes only direct children that implement ProfileRow. The gender control is a
         * ProfileItemView's content, not a direct child, so it refreshes through its row's
         * Refreshable.
         */
        private void refreshItems() {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ProfileRow) {
                    ((ProfileRow) child).refresh();
                }
            }
        }

        private int gap = UiUtils.dpToPx(8);

        /**
         * Gives each child the full width and sums their heights plus the gap below spaced rows.
         * The result is never shorter than the given height; with a 1776 px spec and 1500 px of
         * rows, the list stays 1776 px tall and its white rows end above a blank area.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int needHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                UiUtils.measureExact(child , width , 0);
                needHeight += child.getMeasuredHeight();
                if (child instanceof ProfileRow && ((ProfileRow) child).hasSpacing()) {
                    needHeight += gap;
                }
            }

            setMeasuredDimension(width , Math.max(height , needHeight));
        }

        /**
         * Must add heights and gaps in exactly the same way as onMeasure, or children would be
         * placed past the measured height or overlap.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int offsetY = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                UiUtils.layoutAt(child , 0 , offsetY);
                offsetY += child.getMeasuredHeight();
                if (child instanceof ProfileRow && ((ProfileRow) child).hasSpacing()) {
                    offsetY += gap;
                }
            }
        }
    }

    /**
     * Shows the circular avatar with a hint below it in a fixed 130 dp white row. Tapping either
     * one leads to picture selection. An avatar listener on UserManager redraws it after the
     * picture changes.
     */
    class AvatarItemView extends FrameLayout implements View.OnClickListener, ProfileRow {

        private ImageView avatarView;

        private TextView hintView;

        private int height;

        private int avatarSize;

        private int gap;

        public AvatarItemView(@NonNull Context context) {
            super(context);

            setBackgroundColor(Color.WHITE);

            height = UiUtils.dpToPx(130);
            avatarSize = UiUtils.dpToPx(70);
            gap = UiUtils.dpToPx(8);

            avatarView = new ImageView(context);
            avatarView.setOnClickListener(this);
            addView(avatarView);

            hintView = new TextView(context);
            hintView.setTextColor(0xff808080);
            hintView.setTextSize(12);
            hintView.setText("点击修改头像");
            hintView.setOnClickListener(this);
            addView(hintView);

            // Any avatar change reloads the avatar. When the page was opened from a task, it
            // also sets the taste-group flag.
            UserManager.getInstance().addAvatarListener(new Callbacks.SchoolCallback() {
                @Override
                public void onSchool(String desc) {
                    if (enterFromTask) {
                        TaskFlags.getInstance().setTasteGroupJoined(true);
                    }
                    AvatarItemView.this.refresh();
                }
            });
        }

        /**
         * An empty avatar URL shows the placeholder drawable. Otherwise the load is skipped when
         * the context is already destroyed, since Glide cannot start a load for a destroyed
         * activity; the placeholder covers the wait until the circle-cropped image arrives.
         */
        @Override
        public void refresh() {
            String avatar = UserManager.getInstance().getAvatar();
            if (TextUtils.isEmpty(avatar)) {
                avatarView.setImageResource(R.drawable.user_empty_view);
            } else {
                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                Glide.with(getContext())
                        .load(avatar)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.user_empty_view)
                                .transform(new CircleCropTransformation(WaApplication.appContext, avatarSize, avatarSize / 2))
                        ).into(avatarView);
            }
        }

        /**
         * The hint is measured at its natural size with a zero spec, and the row's height is
         * always the fixed 130 dp whatever the spec asks.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            UiUtils.measureExact(avatarView, avatarSize, avatarSize);
            hintView.measure(0, 0);
            setMeasuredDimension(width, height);
        }

        /**
         * Centers the avatar-plus-hint block vertically. With a 130 dp row, a 70 dp avatar, an 8
         * dp gap and a 16 dp hint, y = (130 - 70 - 8 - 16) / 2 = 18 dp and the hint starts at 18 +
         * 8 + 70 = 96 dp.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int x = (getMeasuredWidth() - avatarSize) / 2;
            int y = (getMeasuredHeight() - avatarSize - gap - hintView.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(avatarView, x, y);

            x = (getMeasuredWidth() - hintView.getMeasuredWidth()) / 2;
            y += gap + avatarView.getMeasuredHeight();
            UiUtils.layoutAt(hintView, x, y);
        }

        /**
         * Always puts the list gap between the avatar block and the first text row.
         */
        @Override
        public boolean hasSpacing() {
            return true;
        }

        /**
         * Only CAMERA is checked, but both camera and storage permission are requested when it is
         * missing. In that path the picker does not open, so the user has to tap again after
         * granting. With CAMERA already granted, an event is logged and WaPictureSelectActivity
         * starts.
         */
        @Override
        public void onClick(View v) {
            if (v == avatarView || v == hintView) {
                if (!hasPermission(Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                } else {
                    StatisticsCenter.getInstance().onEvent(getContext() , "set_user_userpic");

                    Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                    getContext().startActivity(intent);
                }
            }
        }

        public boolean hasPermission(@NonNull String permission) {
            return ActivityCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Lays out one row as a title at the left padding, a content view starting at a fixed 120 dp
     * offset and an optional right arrow. The row's Refreshable supplies the value whenever
     * refresh is called.
     */
    class ProfileItemView extends FrameLayout implements ProfileRow {

        private TextView titleView;

        private View contentView;

        private ImageView arrowView;

        /**
         * Set directly by the list builder; read through hasSpacing by ProfileListView.
         */
        public boolean needsSpacing = false;

        public boolean hasArrow = false;

        private int padding;

        private int valueOffset;

        private int arrowSize;

        private Refreshable listener;

        public ProfileItemView(@NonNull Context context, String title, Refreshable listener) {
            super(context);

            setBackgroundColor(Color.WHITE);

            this.listener = listener;

            padding = UiUtils.dpToPx(16);
            valueOffset = UiUtils.dpToPx(120);
            arrowSize = UiUtils.dpToPx(18);

            titleView = new TextView(context);
            titleView.setTextSize(16);
            titleView.setText(title);
            titleView.setTextColor(0xff383838);
            addView(titleView);
        }

        /**
         * Adds the view as a child at once; measuring and layout place whatever was set last in
         * contentView.
         */
        public void setContent(View contentView) {
            this.contentView = contentView;
            addView(this.contentView);
        }

        /**
         * Has to be called before the first measure, because onMeasure and onLayout use arrowView
         * whenever hasArrow is true. Passing false only clears the flag and never removes an arrow
         * that was already added.
         */
        public void setArrowVisible(boolean visible) {
            hasArrow = visible;
            if (visible) {
                arrowView = new ImageView(getContext());
                arrowView.setImageResource(R.drawable.right_arrow);
                addView(arrowView);
            }
        }

        /**
         * Does nothing when the row was built with a null Refreshable.
         */
        @Override
        public void refresh() {
            if (listener != null) {
                listener.refresh();
            }
        }

        @Override
        public boolean hasSpacing() {
            return needsSpacing;
        }

        /**
         * The content width is the row width minus the 120 dp value offset and the 16 dp right
         * padding, minus 18 dp more with an arrow; a 360 dp row leaves 224 dp, or 206 dp with an
         * arrow. Ordinary rows are exactly two paddings plus the title height tall, and their
         * content is forced to that height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            int contentWidth = width - valueOffset - padding;
            int contentHeight = 0;

            titleView.measure(0, 0);

            // The interests row is picked out by comparing its title text, so renaming that title
            // would send it down the fixed-height branch. There the content gets an exact width
            // but a 0 height spec, which is UNSPECIFIED, so the tags take their full height. The
            // row is then at least as tall as an ordinary row.
            if ("兴趣".equals(titleView.getText())) {
                if (hasArrow) {
                    contentWidth -= arrowSize;
                    UiUtils.measureExact(arrowView, arrowSize, arrowSize);
                }

                if (contentView != null) {
                    contentView.setMinimumHeight(padding * 2 + titleView.getMeasuredHeight());
                    contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
                }

                int contentViewHeight = 0;
                if (contentView != null) {
                    contentViewHeight = contentView.getMeasuredHeight();
                }

                contentHeight = Math.max(padding * 2 + titleView.getMeasuredHeight(), contentViewHeight);

            } else {
                contentHeight = padding * 2 + titleView.getMeasuredHeight();

                if (hasArrow) {
                    contentWidth -= arrowSize;
                    UiUtils.measureExact(arrowView, arrowSize, arrowSize);
                }

                if (contentView != null) {
                    UiUtils.measureExact(contentView, contentWidth, contentHeight);
                }
            }

            setMeasuredDimension(width, contentHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(titleView, padding, padding);

            if (hasArrow) {
                // Vertically centers the arrow at the right padding, so it stays centered even
                // when the interests row grows.
                UiUtils.layoutAt(arrowView, getMeasuredWidth() - padding - arrowSize, (getMeasuredHeight() - arrowSize) / 2);
            }

            if (contentView == null) {
                return;
            }

            int x = valueOffset;
            // Centers the content vertically, so ordinary rows whose content was forced to the row
            // height end up at y 0.
            int y = (getMeasuredHeight() - contentView.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(contentView, x, y);
        }
    }

    /**
     * Two-choice gender control inside the gender row. refresh copies the profile's gender into
     * the icons and remembers it as selectedGender; a click sends the new gender to UserManager
     * only when it differs from that remembered value.
     */
    class GenderItemView extends FrameLayout implements View.OnClickListener, ProfileRow {

        private GenderOptionView maleOption;

        private GenderOptionView femaleOption;

        private String selectedGender;

        public GenderItemView(@NonNull Context context) {
            super(context);

            maleOption = new GenderOptionView(context, "男");
            maleOption.setOnClickListener(this);
            addView(maleOption);

            femaleOption = new GenderOptionView(context, "女");
            femaleOption.setOnClickListener(this);
            addView(femaleOption);
        }

        @Override
        public void refresh() {
            String gender = UserManager.getInstance().getProfile().getGender();
            // The empty string shows both options unselected. A value other than the three cases
            // leaves the icons as they were but is still stored in selectedGender below.
            switch (gender) {
                case "":
                    maleOption.setGender(0);
                    femaleOption.setGender(0);
                    break;

                case "男":
                    maleOption.setGender(1);
                    femaleOption.setGender(0);
                    break;

                case "女":
                    maleOption.setGender(0);
                    femaleOption.setGender(2);
                    break;
            }

            selectedGender = gender;
        }

        /**
         * Each option is half the width, and the control takes the height it is given;
         * ProfileItemView measures it exactly to the row height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            UiUtils.measureExact(maleOption, width / 2, 0);
            UiUtils.measureExact(femaleOption, width / 2, 0);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // With both options at half width, space is only what integer halving left over, 0 for
            // an even width and also 0 for an odd one, so the female option starts right where the
            // male one ends.
            int space = (getMeasuredWidth() - maleOption.getMeasuredWidth() - femaleOption.getMeasuredWidth()) / 2;
            UiUtils.layoutAt(maleOption, 0, (getMeasuredHeight() - maleOption.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(femaleOption, maleOption.getRight() + space, (getMeasuredHeight() - femaleOption.getMeasuredHeight()) / 2);
        }

        @Override
        public boolean hasSpacing() {
            return false;
        }

        /**
         * Icons switch at once, before the request. Tapping the already-selected option returns
         * after this with no request.
         */
        @Override
        public void onClick(View v) {
            String selected;
            if (v == maleOption) {
                selected = "男";
                femaleOption.setGender(0);
                maleOption.setGender(1);
            } else {
                selected = "女";
                femaleOption.setGender(2);
                maleOption.setGender(0);
            }

            if (selected.equals(selectedGender)) {
                return;
            }

            UserManager.getInstance().updateGender(selected, new ResultCallback<Integer>() {
                @Override
                public void onResult(Integer obj) {
                    // Result 0 stores the gender locally and, when opened from a task, sets the
                    // share flag. The refresh runs in every case, so a failed update switches the
                    // icons back to the stored gender.
                    if (obj == 0) {
                        UserManager.getInstance().getProfile().setGender(selected);
                        if (enterFromTask) {
                            TaskFlags.getInstance().setShareEnabled(true);
                        }
                    }
                    GenderItemView.this.refresh();
                }
            });
        }

        /**
         * An 18 dp icon followed by a grey label, vertically centered against each other.
         * setGender takes 0 for unselected, 1 for the male icon and 2 for the female icon; other
         * codes leave the icon unchanged.
         */
        class GenderOptionView extends FrameLayout {

            private ImageView iconView;

            private TextView labelView;

            private int gap = UiUtils.dpToPx(8);

            private int iconSize = UiUtils.dpToPx(18);

            public GenderOptionView(@NonNull Context context, String label) {
                super(context);

                iconView = new ImageView(context);
                addView(iconView);

                labelView = new TextView(context);
                labelView.setTextSize(15);
                labelView.setTextColor(0xff808080);
                labelView.setText(label);
                addView(labelView);
            }

            public void setGender(int gender) {
                switch (gender) {
                    case 0:
                        iconView.setImageResource(R.drawable.gender_unknown);
                        break;
                    case 1:
                        iconView.setImageResource(R.drawable.gender_male);
                        break;
                    case 2:
                        iconView.setImageResource(R.drawable.gender_female);
                        break;
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);

                labelView.measure(0, 0);
                UiUtils.measureExact(iconView, iconSize, iconSize);
                // Takes the full given width but only as much height as the taller of icon and
                // label; GenderItemView then centers it vertically.
                setMeasuredDimension(width, Math.max(iconSize, labelView.getMeasuredHeight()));
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                UiUtils.layoutAt(iconView, 0, (getMeasuredHeight() - iconView.getMeasuredHeight()) / 2);
                UiUtils.layoutAt(labelView, iconView.getRight() + gap, (getMeasuredHeight() - labelView.getMeasuredHeight()) / 2);
            }
        }
    }

    /**
     * Implemented by the list's direct rows. refresh reloads the displayed value from UserManager;
     * hasSpacing decides whether ProfileListView puts its gap below the row.
     */
    interface ProfileRow {

        void refresh();

        boolean hasSpacing();
    }

    /**
     * Per-row update callback given to a ProfileItemView, so each row can fill its own content
     * view in its own way.
     */
    interface Refreshable {

        void refresh();
    }


    /**
     * Builds the grey single-line value text for a row, ending in an ellipsis when it is too long.
     * The row forces it to the full row height, so centering it vertically lines the value up with
     * the title.
     */
    private TextView createValueView(String value) {
        TextView valueView = new TextView(getContext());
        valueView.setTextColor(0xff808080);
        valueView.setText(value);
        valueView.setTextSize(15);
        valueView.setSingleLine();
        valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        return valueView;
    }

}
