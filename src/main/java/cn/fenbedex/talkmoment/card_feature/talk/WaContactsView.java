/*
 * Full-screen list of phone contacts with a search box that filters the list and highlights
 * matches. Each row's button offers invite or add friend. The constructor builds the title bar,
 * search box, count label and list. Item sizes are converted to pixels once and shared by every
 * ContactItemView. A search replaces the adapter contents, and each row reads the search box text
 * again when bound, to highlight the keyword. A row's button follows the contact's position field
 * as a state code: 1 invite, 2 invited, 3 add friend, 4 already a friend. A successful invite
 * changes that field from 1 to 2 on the model itself.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.ContactUploader;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.home.user.ugc.SearchBar;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.CircleCropTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

/**
 * 邀请通讯录好友浮层
 */

public class WaContactsView extends FrameLayout {


    private TitleBar2 titleBar;
    private WaRecycleView<TalkSummary> contactList;
    private SearchBar searchBox;
    private TextView countLabel;

    /**
     * The full list as passed in. filteredContacts is rebuilt as a new list on every search and
     * holds only elements taken from it.
     */
    private ArrayList<TalkSummary> contacts;
    private ArrayList<TalkSummary> filteredContacts;

    /**
     * Shown in the count label. It is read only in the constructor, so the label does not change
     * after invites.
     */
    private int inviteCount = 0;

    private int itemHeight;
    private int avatarSize;
    private int nameHeight;
    private int nameWidth;
    private int phoneHeight;
    private int phoneWidth;
    private int actionHeight;
    private int actionWidth;

    public WaContactsView(@NonNull Context context, ArrayList<TalkSummary> contacts, int inviteCount) {
        super(context);
        this.contacts = contacts;
        this.inviteCount = inviteCount;
        // Pixel sizes are converted once from dp and reused by each row's measure and layout
        // passes.
        itemHeight = UiUtils.dpToPx(60);
        avatarSize = UiUtils.dpToPx(40);
        nameHeight = UiUtils.dpToPx(22);
        nameWidth = UiUtils.dpToPx(150);
        phoneHeight = UiUtils.dpToPx(18);
        phoneWidth = UiUtils.dpToPx(150);
        actionHeight = UiUtils.dpToPx(28);
        actionWidth = UiUtils.dpToPx(66);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("邀请通讯录好友");
        addView(titleBar);

        // Rows use subtitle as the displayed name and title as the phone number, so both fields
        // are searched.
        searchBox = new SearchBar(context, new ResultCallback<String>() {
            @Override
            public void onResult(String text) {
                // 关键字想要过滤的内容
                // 1 通讯录姓名
                // 2 通讯录电话
                filteredContacts = new ArrayList<>();

                // Null or empty text restores the full list.
                if (!TextUtils.isEmpty(text)) {
                    // 过滤内容
                    for (TalkSummary summary : contacts) {
                        // The name check is case-insensitive and trims the keyword. The phone
                        // check uses the raw text and is case-sensitive. For example, "  LI"
                        // matches the name "alice". Text made only of spaces trims to "", and
                        // contains("") is true, so every contact matches.
                        String subTitle = summary.subtitle.toLowerCase();
                        String keyword = text.toLowerCase().trim();

                        if (subTitle.contains(keyword)) {
                            filteredContacts.add(summary);
                        } else if (summary.title.contains(text)) {
                            filteredContacts.add(summary);
                        }
                    }

                    // The adapter's contents are swapped for the matches. No matches leaves an
                    // empty list.
                    contactList.getAdapter().replaceWith(filteredContacts);
                } else {
                    // 使用全数据填充
                    contactList.getAdapter().replaceWith(contacts);
                }
            }
        });
        searchBox.setHint("搜索通讯录好友");
        addView(searchBox);

        countLabel = new TextView(context);
        // For example, 12 gives "12位好友可邀请".
        countLabel.setText(this.inviteCount + "位好友可邀请");
        countLabel.setTextColor(0xff424242);
        countLabel.setTextSize(14);
        countLabel.setPadding(UiUtils.dpToPx(18), 0, 0, 0);
        countLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(countLabel);

        // Every view type gets the same row class.
        contactList = new WaRecycleView<TalkSummary>(context) {
            @Override
            protected WaBaseRecycleItem<TalkSummary> getItemView(ViewGroup parent, int viewType) {
                return new ContactItemView(context);
            }
        };
        // The list starts with the full contact list.
        contactList.getAdapter().addAll(contacts);
        addView(contactList);

        setBackgroundColor(0xffffffff);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(titleBar, width, 0);
        UiUtils.measureExact(searchBox, width, 0);
        UiUtils.measureExact(countLabel, width, UiUtils.dpToPx(20));
        // The list takes whatever height remains after default padding, title bar, search box and
        // the 20dp count label.
        UiUtils.measureExact(contactList, width, height - UiUtils.getDefaultPadding() - titleBar.getMeasuredHeight() - searchBox.getMeasuredHeight() - countLabel.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);

        // Children are stacked top to bottom, with an 8dp gap after the search box and after the
        // count label.
        int currentTop = titleBar.getMeasuredHeight();
        UiUtils.layoutAt(searchBox, 0, currentTop);

        currentTop += searchBox.getMeasuredHeight() + UiUtils.dpToPx(8);
        UiUtils.layoutAt(countLabel, 0, currentTop);

        currentTop += countLabel.getMeasuredHeight() + UiUtils.dpToPx(8);
        UiUtils.layoutAt(contactList, 0, currentTop);

    }

    class ContactItemView extends WaBaseRecycleItem<TalkSummary> {
        private ImageView mAvatarView;
        private TextView mNameView;
        private TextView mPhoneView;
        private TextView mActionBtn;
        private View mLineView;

        public ContactItemView(@NonNull Context context) {
            super(context);

            mAvatarView = new ImageView(context);
            addView(mAvatarView);

            mNameView = new TextView(context);
            mNameView.setTextSize(15);
            mNameView.setTextColor(0xff424242);
            addView(mNameView);

            mPhoneView = new TextView(context);
            mPhoneView.setTextSize(12);
            mPhoneView.setTextColor(0xffa6a6a6);
            addView(mPhoneView);

            mActionBtn = new TextView(context);
            mActionBtn.setTextSize(13);
            mActionBtn.setGravity(Gravity.CENTER);
            mActionBtn.setPadding(0, 0, 0, 0);
            mActionBtn.setText("邀请");
            mActionBtn.setBackground(null);
            addView(mActionBtn);

            mLineView = new View(context);
            mLineView.setBackgroundColor(0xffeff1f4);
            addView(mLineView);
        }

        @Override
        protected void onModelChanged(TalkSummary model) {
            // Binding sets the name and phone text, the highlight, the avatar and the button state
            // from this model.
            mModel = model;

            // Highlighting uses the raw box text, case-sensitive and untrimmed, and marks only the
            // first occurrence. A row kept by the filter's case-insensitive name check can
            // therefore show no highlight.
            String keyword = searchBox.getText();
            if (TextUtils.isEmpty(keyword)) {
                mNameView.setText(mModel.subtitle);
                mPhoneView.setText(mModel.title);
            } else {
                int match = mModel.subtitle.indexOf(keyword);
                if (match >= 0) {
                    SpannableString spannableString =
                            new SpannableString(mModel.subtitle);
                    // Colors the characters from the first match for the keyword's length. For
                    // example, keyword "13" in "13800" colors indices 0 and 1.
                    spannableString.setSpan(new ForegroundColorSpan(0xff117bfd), match, match + keyword.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    mNameView.setText(spannableString);
                } else {
                    mNameView.setText(mModel.subtitle);
                }

                match = mModel.title.indexOf(keyword);
                if (match >= 0) {
                    SpannableString spannableString =
                            new SpannableString(mModel.title);
                    spannableString.setSpan(new ForegroundColorSpan(0xff117bfd), match, match + keyword.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    mPhoneView.setText(spannableString);
                } else {
                    mPhoneView.setText(mModel.title);
                }
            }

            // The avatar is loaded from the content field and cropped to a circle of avatarSize. A
            // placeholder shows while it loads, and all disk caching is enabled.
            CircleCropTransformation transformation =
                    new CircleCropTransformation(WaApplication.appContext, avatarSize);

            Glide.with(getContext())
                    .load(mModel.content)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.contact_default_avatar)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .transform(transformation))
                    .into(mAvatarView);

            // For position values other than 1 to 4, the button keeps the text, style and listener
            // it had from the row's previous bind.
            if (mModel.position == 1) {
                mActionBtn.setText("邀请");
                mActionBtn.setTextColor(0xff117bfd);
                mActionBtn.setBackgroundResource(R.drawable.invite_contact_action_bg);
                mActionBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The model is captured at click time. The callback then updates the
                        // contact that was clicked even if the row has been rebound to another
                        // contact before the response.
                        final TalkSummary target = mModel;
                        // Sends the contact's count field as its id and its title as the phone
                        // number.
                        ContactUploader.getInstance().inviteContact(target.count, target.title, new ResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject result) {
                                // A null result is ignored without feedback. A missing err_code or
                                // err_msg throws, and the exception is only printed.
                                if (result != null) {
                                    try {
                                        int resultCode = result.getInt("err_code");

                                        // err_code 0 and 10 both count as success. 2 shows a fixed
                                        // toast, and any other code shows the server's err_msg.
                                        if (resultCode == 0 || resultCode == 10) {
                                            // 修改按钮状态
                                            target.position = 2;
                                            if (mModel == target) {
                                                mActionBtn.setText("已邀请");
                                                mActionBtn.setTextColor(0xff808080);
                                                mActionBtn.setBackground(null);
                                                mActionBtn.setOnClickListener(null);
                                            }
                                        } else if (resultCode == 2) {
                                            TalkUiManager.getInstance().showRedToast("我们也联系不到哎,要不你打电话试试");
                                        } else {
                                            String resultMsg = result.getString("err_msg");
                                            TalkUiManager.getInstance().showRedToast(resultMsg);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });
            } else if (mModel.position == 2) {
                mActionBtn.setText("已邀请");
                mActionBtn.setTextColor(0xff808080);
                mActionBtn.setBackground(null);
                mActionBtn.setOnClickListener(null);
            } else if (mModel.position == 3) {
                mActionBtn.setText("加好友");
                mActionBtn.setTextColor(0xffffffff);
                mActionBtn.setBackground(createGradientBackground(14, 0xff18a5ff, 0xff117bfd, actionWidth));
                mActionBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With an incomplete profile, a login check runs and no request is sent.
                        if (!UserManager.getInstance().isProfileComplete()) {
                            UserManager.getInstance().checkLogin();
                            return;
                        }

                        // A null result means success, and any other string is shown as a toast.
                        // The button and position stay at 3 either way.
                        ProfileApi.sendFriendRequest(mModel.count, new ResultCallback<String>() {
                            @Override
                            public void onResult(String result) {
                                if (result == null) {
                                    // 请求发送成功
                                    TalkUiManager.getInstance().showDarkToast("请求发送成功");
                                } else {
                                    TalkUiManager.getInstance().showResultToast(result);
                                }
                            }
                        });
                    }
                });
            } else if (mModel.position == 4) {
                mActionBtn.setText("已加为好友");
                mActionBtn.setTextColor(0xff808080);
                mActionBtn.setBackground(null);
                mActionBtn.setOnClickListener(null);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The row height is fixed at itemHeight, whatever spec the parent passes.
            int height = itemHeight;

            UiUtils.measureExact(mAvatarView, avatarSize, avatarSize);
            UiUtils.measureExact(mNameView, nameWidth, nameHeight);
            UiUtils.measureExact(mPhoneView, phoneWidth, phoneHeight);
            UiUtils.measureExact(mActionBtn, actionWidth, actionHeight);
            // The divider is shortened by the default padding, which becomes its left inset in
            // onLayout.
            UiUtils.measureExact(mLineView, width - UiUtils.getDefaultPadding(), UiUtils.dpToPx(1));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int currentLeft = UiUtils.getDefaultPadding();
            // The avatar is centered vertically. For example, a 60dp row with a 40dp avatar gives
            // a top of 10dp.
            int currentTop = (getMeasuredHeight() - avatarSize) / 2;
            UiUtils.layoutAt(mAvatarView, currentLeft, currentTop);

            currentLeft += avatarSize + UiUtils.dpToPx(8);
            // Name and phone are centered as one block with a 2dp gap. For example, (60-22-18-2)/2
            // puts the name at 9dp and the phone at 33dp.
            currentTop = (getMeasuredHeight() - nameHeight - phoneHeight - UiUtils.dpToPx(2)) / 2;
            UiUtils.layoutAt(mNameView, currentLeft, currentTop);

            currentTop += nameHeight + UiUtils.dpToPx(2);
            UiUtils.layoutAt(mPhoneView, currentLeft, currentTop);

            // The button is right-aligned inside the default padding and centered vertically. For
            // example, (60-28)/2 gives a top of 14dp.
            currentLeft = getMeasuredWidth() - actionWidth - UiUtils.getDefaultPadding();
            currentTop = (getMeasuredHeight() - actionHeight) / 2;
            UiUtils.layoutAt(mActionBtn, currentLeft, currentTop);

            currentLeft = UiUtils.getDefaultPadding();
            // The divider sits on the row's bottom edge.
            currentTop = getMeasuredHeight() - mLineView.getMeasuredHeight();
            UiUtils.layoutAt(mLineView, currentLeft, currentTop);
        }
    }

    /**
     * Builds a rounded rectangle filled with a horizontal gradient from x 0 to width. The eight
     * radii give all four corners the same radius. Past width, CLAMP repeats the end color. The
     * caller passes actionWidth, so the gradient spans exactly the button.
     */
    private Drawable createGradientBackground(int radiusDp, int startColor, int endColor, int width) {
        float r = UiUtils.dpToPx(radiusDp);

        RoundRectShape backgroundShape = new RoundRectShape(new float[]{r,r,r,r,r,r,r,r}, null, null);
        ShapeDrawable mBackgroundDrawable = new ShapeDrawable(backgroundShape);
        mBackgroundDrawable.getPaint().setAntiAlias(true);
        mBackgroundDrawable.getPaint().setStyle(Paint.Style.FILL);

        Shader mShader = new LinearGradient(0, 0, width, 0, new int[]{startColor, endColor}, null, Shader.TileMode.CLAMP);
        mBackgroundDrawable.getPaint().setShader(mShader);
        return mBackgroundDrawable;
    }
}
