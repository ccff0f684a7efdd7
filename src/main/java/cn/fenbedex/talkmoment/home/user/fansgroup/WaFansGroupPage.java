/*
 * Builds a fans-group page from a header, a 1 dp bottom strip placed across the header's last dp,
 * and a swipe-refresh content area filling the remaining height. getGroups loads recommended
 * groups through FansGroupManager, retries on empty results, then feeds them one at a time into
 * myGroupsView and sets its title and count. Its items are MyJoinedGroupItem cards, whose
 * long-press menu can call getGroups again. Every touch reaching the page is first handed to
 * touchListener, and the touching flag follows the press.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.TripleArgErrorCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.BadgeView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.widget.WaHorizonalRecycleView;

import java.util.ArrayList;

import unnamed.ChatbotUrls;
import unnamed.ClickGuard;
import unnamed.DragDirectionListener;
import unnamed.BlankHeaderView;
import unnamed.InterceptSwipeRefreshLayout;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaFansGroupPage extends ViewGroup {

    private BlankHeaderView headerView;
    private InterceptSwipeRefreshLayout contentView;
    private WaMyGroupsHorizantalRecyclerView myGroupsView;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL of the current gesture.
     */
    private boolean touching;

    private View bottomView;

    /**
     * Counts delayed retries of getGroups after empty results; once it reaches 10 an empty result
     * just leaves the strip hidden.
     */
    private int retryCount;
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event, moves included, reaches touchListener before the page or its children
        // handle it; the view argument is passed as null.
        touchListener.onTouch(null, event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        return super.dispatchTouchEvent(event);
    }

    private DragDirectionListener touchListener;

    /**
     * Picks the title by count and always rewrites the see-more text with it: 1 gives 我的圈子 and
     * 查看全部（1）, 3 gives 我加入的圈子 and 查看全部（3）. Zero and negative counts take the first title as well.
     */
    private void setMyJoinedGroupNum(int num) {

        if (num <= 1) {
            ((WaHorizonalRecycleView.TitledItemView) myGroupsView.getTitleView()).setTitle(0xff424242, 18, "我的圈子");
        } else {
            ((WaHorizonalRecycleView.TitledItemView) myGroupsView.getTitleView()).setTitle(0xff424242, 18, "我加入的圈子");
        }
        ((WaHorizonalRecycleView.TitledItemView) myGroupsView.getTitleView()).setSeeMoreTxt("查看全部（" + num + "）");
    }

    /**
     * The callback's exception is not inspected; only the size of the returned list decides
     * between retrying and showing results.
     */
    public void getGroups() {
        Logger2.log("dev: get group");
        FansGroupManager.getInstance().loadRecommendedGroups(new TripleArgErrorCallback<ArrayList<FansGroup>, Integer, Object>() {
            @Override
            public void onError(Exception e, ArrayList<FansGroup> groups, Integer total, Object extra) {

                Logger2.log("dev: getgroup back:" + groups.size());
                // Empty result: resets the manager's stored result MD5, hides the strip and
                // schedules getGroups again one second later. Retries run while retryCount is 0 to
                // 9, so the eleventh consecutive empty result stops.
                if (groups.size() == 0) {
                    FansGroupManager.getInstance().resetLastResultMd5();
                    myGroupsView.setVisibility(GONE);
                    if (retryCount >= 10) {
                        return;
                    }
                    retryCount++;
                    TalkUiManager.getInstance().postDelayed(new BaseTask() {
                        @Override
                        public void execute() {
                            WaFansGroupPage.this.getGroups();
                        }
                    }, 1000);
                    return;
                } else {
                    myGroupsView.setVisibility(VISIBLE);
                }

                // Emptied first so that a reload replaces the previous list instead of appending
                // to it.
                myGroupsView.mRecycleView.getAdapter().clear();
                // One group per step: each step appends groups.get(i) and reports completion with
                // a null error 100 ms later rather than at once. The final callback does nothing.
                ClickGuard.runSequentially(new ClickGuard.AsyncStep() {
                    @Override
                    public void run(Object item, ErrorCallback errorCallback, int i) {
                        FansGroup group = groups.get(i);
                        myGroupsView.mRecycleView.getAdapter().add(group);
                        TalkUiManager.getInstance().postDelayed(new BaseTask() {
                            @Override
                            public void execute() {
                                errorCallback.onError(null);
                            }
                        }, 100);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                    }
                }, groups);

                // The title count comes from total, not from groups.size(), and is queued through
                // TalkUiManager.post.
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        setMyJoinedGroupNum(total);
                    }
                });
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The header gets the full width and an unspecified height (a spec of 0); the content gets
        // exactly the height that remains, and the strip is exactly 1 dp tall.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        headerView.measure(widthMeasureSpec, 0);
        int contentHeight = height - headerView.getMeasuredHeight();
        UiUtils.measureExact(contentView, width, contentHeight);
        bottomView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(UiUtils.dpToPx(1), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(headerView, 0, 0);
        // The strip overlaps the header's last dp instead of sitting below it: with a 56 px header
        // and a 3 px strip its top is 53. The content starts at the header's bottom.
        UiUtils.layoutAt(bottomView, 0, headerView.getBottom() - bottomView.getMeasuredHeight());
        UiUtils.layoutAt(contentView, 0, headerView.getBottom());
    }

    public void getFansGroupListData() {
    }

    protected WaFansGroupPage() {
        super(null);

    }

    /**
     * Card for one joined group: an avatar with a count badge at its top-right, the name and
     * member count beneath it, and a star in the top-left corner. The background swaps between a
     * white and a faint grey rounded drawable while pressed.
     */
    class MyJoinedGroupItem extends WaBaseRecycleItem<FansGroup> {

        /**
         * Card size 84 x 108 dp; the item is measured 8 dp wider to leave a gap before the next
         * card.
         */
        private final int mWidth;
        private final int mHeight;

        private GradientDrawable mBgDrawable;
        private GradientDrawable mPressDrawable;

        private View mBgView;
        private AvatarView mAvatar;
        private TextView mName;
        private TextView mFansNumber;
        private BadgeView mTalkNumView;
        private ImageView mStarView;

        private FansGroup mModel;

        public MyJoinedGroupItem(@NonNull Context context) {
            super(context);

            mWidth = UiUtils.dpToPx(84);
            mHeight = UiUtils.dpToPx(108);
            mBgDrawable = new GradientDrawable();
            mBgDrawable.setColor(Color.WHITE);
            mBgDrawable.setStroke(1, 0xffe5e5e5);
            mBgDrawable.setCornerRadius(UiUtils.dpToPx(6));
            mPressDrawable = new GradientDrawable();
            mPressDrawable.setColor(0x08000000);
            mPressDrawable.setStroke(1, 0xffe5e5e5);
            mPressDrawable.setCornerRadius(UiUtils.dpToPx(6));
            mBgView = new View(getContext());
            mBgView.setBackground(mBgDrawable);
            addView(mBgView);
            mStarView = new ImageView(getContext());
            mStarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mStarView.setImageResource(R.drawable.favorite_on);
            addView(mStarView);

            mAvatar = new AvatarView(getContext());
            mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mAvatar);
            mName = new TextView(getContext());
            mName.setTextSize(14);
            mName.setTextColor(0xff424242);
            mName.setGravity(Gravity.CENTER_HORIZONTAL);
            mName.setSingleLine();
            mName.setEllipsize(TextUtils.TruncateAt.END);
            addView(mName);
            mFansNumber = new TextView(getContext());
            mFansNumber.setTextSize(10);
            mFansNumber.setTextColor(0xff808080);
            mFansNumber.setGravity(Gravity.CENTER);
            mFansNumber.setSingleLine();
            mFansNumber.setEllipsize(TextUtils.TruncateAt.END);
            addView(mFansNumber);
            mTalkNumView = new BadgeView(getContext(), false);
            addView(mTalkNumView);

            // Ignored when ClickGuard reports a fast repeat; otherwise clears the badge on this
            // card and opens the group by id.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    mTalkNumView.setNum(0);
                    FansGroupManager.getInstance().openGroupByIdDefault(getContext(), mModel.groupId);
                }

            });

            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Asks for the current group asynchronously. The menu appears only when a
                    // current group exists and differs from this card's group, and its refresh
                    // callback reloads the list through the outer getGroups.
                    FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                        @Override
                        public void onResult(FansGroup fansGroup) {


                            if (fansGroup == null) {
                                return;
                            }
                            if (!mModel.groupId.equals(fansGroup.groupId)) {
                                FansGroupMenuView fansGroupMenuView = new FansGroupMenuView(context, mModel);

                                fansGroupMenuView.setOnRefreashListaner(new ResultCallback() {
                                    @Override
                                    public void onResult(Object o) {
                                        getGroups();
                                    }
                                });

                                TalkUiManager.getInstance().showPopup(fansGroupMenuView, null);
                            }
                        }
                    });
                    // Returns true whatever the lookup later decides, so the long press is
                    // consumed and no click follows it.
                    return true;
                }
            });
        }

        /**
         * Binds the model and sets the star in two stages: first from hidden, then from the
         * current group, which makes the star visible and red for the current group and otherwise
         * only resets the icon, keeping the visibility set from hidden. The async check reads
         * mModel when it runs, so a card rebound in the meantime is judged by its newer model.
         */
        @Override
        protected void onModelChanged(FansGroup m) {
            mModel = m;
            // Requested at 70 dp with a 35 dp corner radius, which makes a circle, while the view
            // is measured at 50 dp and scales with CENTER_INSIDE.
            UiUtils.loadImage(mAvatar, ChatbotUrls.largeImageUrl(m.avatar), UiUtils.dpToPx(70), UiUtils.dpToPx(70), UiUtils.dpToPx(35));
            mAvatar.setBorderColor(m.themeModel.getBgColor(), m.themeModel.getHighlightColor());
            mName.setText(m.name);
            mFansNumber.setText("成员 " + m.size);
            mTalkNumView.setNum(m.status);

            if (mModel.hidden) {
                mStarView.setVisibility(VISIBLE);
            } else {
                mStarView.setVisibility(GONE);
            }


            FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                @Override
                public void onResult(FansGroup fansGroup) {

                    if (fansGroup == null) {
                        return;
                    }
                    if (mModel.groupId.equals(fansGroup.groupId)) {
                        mStarView.setVisibility(VISIBLE);
                        mStarView.setImageResource(R.drawable.favorite_red_on);
                    } else {
                        mStarView.setImageResource(R.drawable.favorite_on);
                    }
                }
            });

        }

        /**
         * Swaps in the pressed background on DOWN and restores it on UP or CANCEL; the event is
         * always passed on, so clicks still fire.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mBgView.setBackground(mPressDrawable);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mBgView.setBackground(mBgDrawable);
                    break;
                case MotionEvent.ACTION_UP:
                    mBgView.setBackground(mBgDrawable);
                    break;
            }
            return super.dispatchTouchEvent(ev);
        }

        /**
         * Fixed sizes that ignore the parent's specs: the name is exactly the card width less 8
         * dp, the member count exactly the card width, and the badge takes its natural size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            UiUtils.measureExact(mBgView, mWidth, mHeight);
            UiUtils.measureSquare(mAvatar, UiUtils.dpToPx(50));
            UiUtils.measureSquare(mStarView, UiUtils.dpToPx(16));
            mName.measure(MeasureSpec.makeMeasureSpec(mWidth - UiUtils.dpToPx(8), MeasureSpec.EXACTLY), 0);
            mFansNumber.measure(MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY), 0);
            mTalkNumView.measure(0, 0);
            setMeasuredDimension(mWidth + UiUtils.dpToPx(8), mHeight);
        }

        /**
         * The avatar is centred 12 dp from the top: an 84 dp card and a 50 dp avatar give x = 17
         * dp. The badge's right edge reaches 4 dp past the avatar's right, at the avatar's top.
         * The name starts at 4 dp because it is 8 dp narrower than the card, and the count sits 2
         * dp below the name at x = 0.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(mBgView, 0, 0);
            UiUtils.layoutAt(mStarView, UiUtils.dpToPx(6), UiUtils.dpToPx(4));
            UiUtils.layoutAt(mAvatar, (mWidth - mAvatar.getMeasuredWidth()) / 2, UiUtils.dpToPx(12));
            UiUtils.layoutAt(mTalkNumView, mAvatar.getRight() - mTalkNumView.getMeasuredWidth() + UiUtils.dpToPx(4), mAvatar.getTop());
            UiUtils.layoutAt(mName, (mWidth - mName.getMeasuredWidth()) / 2, mAvatar.getBottom() + UiUtils.dpToPx(4));
            UiUtils.layoutAt(mFansNumber, (mWidth - mFansNumber.getMeasuredWidth()) / 2, mName.getBottom() + UiUtils.dpToPx(2));
        }
    }

    public static class KeyValue {
        public String key;
        public String value;
    }

    /**
     * Row model for ClassifyGroupListView: a title, a type code, its groups and a count.
     */
    public static class ClassifyGroup {
        public String title;
        public int type;
        public ArrayList<FansGroup> groups;
        public int groupCount;
    }
}
